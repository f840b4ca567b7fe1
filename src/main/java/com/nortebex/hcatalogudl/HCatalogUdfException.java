/*
 * Passes an error code and message unchanged to UdfException.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.UdfException;

public class HCatalogUdfException extends UdfException {

  public HCatalogUdfException(int errorCode, String msg) {
    super(errorCode, msg);
  }
}
