package com.vmware.consoleproxy.async.impl.transfer.line;

import com.vmware.consoleproxy.async.impl.transfer.MatchContext;

/**
 * Handles one line of the authd exchange. Handlers of a line run in order while they return true.
 */
public interface ILineHandler {
   /**
    * @param pos the buffer index of the line end
    * @return true if the next handler of the line shall run
    */
   boolean handleRequest(LineContext lineCtx, MatchContext matchCtx, int pos);
}
