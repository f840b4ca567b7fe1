/*
 * Base for per-column writers: each holds its output column index and stream writer, and
 * subclasses put one field value into that column.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.StreamWriter;
import com.nortebex.sdk.UdfException;

public abstract class HCatalogVColumnWriter {

  public StreamWriter writer;
  public int columnIndex;

  public HCatalogVColumnWriter() {
  }

  public HCatalogVColumnWriter(int column, StreamWriter w) {
    this.columnIndex = column;
    this.writer = w;
  }

  public abstract void write(Object value) throws UdfException;
}
