package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.List;

/**
 * Composite operation running multiple operations in parallel.
 */
public class CompositeParallelSelectionOperation implements ISelectionOperation {

	private static final Logger log = LoggerHelper.getLogger(CompositeParallelSelectionOperation.class.getName());

	/**
	 * Every operation runs on every call, and the result is true only if all of them return true.
	 */
	private List<ISelectionOperation> _lst;

	/**
	 * Constructs a new instance of this class given an array of selection operations.
	 * 
	 * @param arr The array of operations to invoke
	 */
	public CompositeParallelSelectionOperation(final ISelectionOperation[] arr) {
		this(Arrays.asList(arr));
	}

	/**
	 * Constructs a new instance of this class.
	 * 
	 * @param lst The list of operations
	 */
	public CompositeParallelSelectionOperation(
			final List<ISelectionOperation> lst) {
		_lst = lst;
	}

	@Override
	public boolean performSelectionOperation(
			final SelectorContext selCtx, final SelectionKey key)
	throws IOException {

		log.trace("ENTERING {0} {1}", "CompositeParallelSelectionOperation", "performSelectionOperation");
		boolean allHandled = true;
		for (final ISelectionOperation op : _lst) {
			final boolean handled = op.performSelectionOperation(selCtx, key);
			log.trace("handled: {0}  op: {1}", handled, op);
			// The non-short-circuit &= lets later operations still run after an earlier one
			// returns false. Inside a serial composite, one false result ends the whole group.
			allHandled &= handled;
		}
		log.trace("allHandled: {0}", allHandled);
		return allHandled;
	}

	@Override
	public String toString() {
		return super.toString() + "  Ops: " + _lst;
	}

}
