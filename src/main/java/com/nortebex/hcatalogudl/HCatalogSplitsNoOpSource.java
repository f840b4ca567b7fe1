/*
 * Emits only split bookkeeping, not table data. One call to process writes the split start, plus
 * the interval when one is set, as newline-terminated decimal text into the output buffer and
 * reports DONE. An interval of -1 marks a single-split source.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.DataBuffer;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.State;
import com.nortebex.sdk.UDSource;
import com.nortebex.sdk.UdfException;

public class HCatalogSplitsNoOpSource extends UDSource {
    protected int m_splitStart = -1;
    protected int m_splitInterval = -1;

    public HCatalogSplitsNoOpSource() {}

    public HCatalogSplitsNoOpSource(int splitStart, int splitInterval) {
        setupSplitInfo(splitStart, splitInterval);
    }

    public HCatalogSplitsNoOpSource(int splitStart) {
        m_splitStart = splitStart;
        m_splitInterval = -1;
    }

    public void setupSplitInfo(int splitStart, int splitInterval) {
        m_splitStart = splitStart;
        // A zero or negative interval is stored as 1, so an interval of -1 comes only from the
        // one-argument constructor or from destroy.
        if (splitInterval <= 0)
            m_splitInterval = 1;
        else
            m_splitInterval = splitInterval;
    }

    public void setup(ServerInterface srvInterface) throws UdfException {
        if (m_splitInterval == -1) {
            srvInterface.log("SETUP: source for single split %d", m_splitStart);
        } else {
            srvInterface.log("SETUP: splits start at %d, interval %d", m_splitStart, m_splitInterval);
        }
    }

    public void destroy(ServerInterface srvInterface) throws UdfException {
        m_splitStart = -1;
        m_splitInterval = -1;
    }

    public State.StreamState process(ServerInterface srvInterface,
            DataBuffer output) throws UdfException {
        // Start 7 alone gives 7 followed by a newline; start 7 with interval 3 gives 7, newline,
        // 3, newline. The caller's buffer must have room from offset onward.
        String info = "" + m_splitStart + '\n';
        if (m_splitInterval != -1)
            info = "" + m_splitStart + '\n' + m_splitInterval + '\n';

        System.arraycopy(info.getBytes(), 0, output.buf, output.offset, info.getBytes().length);
        output.offset += info.getBytes().length;
        return State.StreamState.DONE;
    }
}
