package com.vmware.consoleproxy.async.impl.operations;

import com.vmware.consoleproxy.async.ISelectionOperation;
import com.vmware.consoleproxy.async.SelectorContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Composite operation running multiple operations in sequence.
 */
public class CompositeSerialSelectionOperation implements ISelectionOperation {

private static final Logger log = LoggerHelper.getLogger(CompositeSerialSelectionOperation.class.getName());

/**
 * A true result keeps the current operation for the next call. A false result advances to the next
 * operation, which runs straight away in the same call.
 */
private Iterator<ISelectionOperation> _it;
private ISelectionOperation _currentOperation;

	/**
	 * Constructs a new instance of this class given an array of selection operations.
	 * 
	 * @param arr The array of operations to invoke
	 */
	public CompositeSerialSelectionOperation(final ISelectionOperation[] arr) {
		this(Arrays.asList(arr));
	}
	
	/**
	 * Constructs a new instance of this class.
	 * 
	 * @param lst The list of operations
	 */
	public CompositeSerialSelectionOperation(
			final List<ISelectionOperation> lst) {
		// The iterator is used up only once, so the sequence cannot be restarted.
		this(lst.iterator());
	}
	
	/**
	 * Constructs a new instance of this class.
	 * 
	 * @param it The iterator list of operations
	 */
	public CompositeSerialSelectionOperation(
			final Iterator<ISelectionOperation> it) {
		_it = it;
		_currentOperation = null;
		// An empty sequence leaves no current operation, and every call then returns false.
		if (_it.hasNext()) {
			_currentOperation = _it.next();
		}
	}

	@Override
	public boolean performSelectionOperation(
			final SelectorContext selCtx, final SelectionKey key)
	throws IOException {
		
		log.trace("ENTERING {0} {1}", "CompositeSerialSelectionOperation", "performSelectionOperation");
		// Several operations can finish within one call. The loop stops at the first one that
		// returns true.
		while (_currentOperation != null) {
			
			log.trace("Executing {0}", _currentOperation);
			
			boolean handled = _currentOperation.performSelectionOperation(selCtx, key);
			if (handled) {
				return true;
			}
			if (_it.hasNext()) {
				_currentOperation = _it.next();
			} else {
				_currentOperation = null;
			}
			
		}
		// Returns false once every operation has finished, and keeps doing so on later calls.
		return false;
	}

	@Override
	public String toString() {
		return super.toString() + "  Current: " + _currentOperation;
	}

}
