package com.vmware.consoleproxy.async;

import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.EventNotifier;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.consoleproxy.async.impl.ssl.ISecureNioChannel;
import com.vmware.consoleproxy.async.impl.ssl.SSLByteChannel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Binds a selector-registered socket to the channel that carries protocol data and to its read and
 * write buffers. Two contexts can be linked as peers so that one side's input is the other side's
 * output.
 */
public class ChannelContext {
   
	private static final Logger log = LoggerHelper.getLogger(ChannelContext.class.getName());
	
	/**
	 * Each plain read and write buffer holds 4096 bytes. Secure contexts take their buffers from
	 * the secure channel instead.
	 */
	private static final int BUF_SIZE = 4096;
	
	private final EventNotifier _eventNotifier;

	// Underlying transport channel
	private final SocketChannel _selectableChannel;
	
	// Protocol channel applied on top of selectable channel
	private ByteChannel _byteChannel;

	private SelectionKey _selectionKey;
	private BufferContext _readBuffer;
	private BufferContext _writeBuffer;
	private ISecureNioChannel _secureChannel;
	/**
	 * Set only while a close is deferred until pending output has been written.
	 */
	private boolean _closing;
	private ChannelContext _peer;
	/**
	 * In peerTransferMode the data that should be sent is taken from the peer context, instead from
	 * the writeBuffer of this context. In turn, the space available for reading data
	 * in this context is the readBuffer, and in the peer context it is the writeBuffer.
	 * 
	 */
	private boolean peerTransferMode = false;
   
	public ChannelContext(EventNotifier eventNotifier,
				    SocketChannel socketChannel,
				    SelectionKey key){
		// Plain connection: the socket is both the selectable channel and the byte channel.
		this(eventNotifier, socketChannel, socketChannel, key);
		
	}
	
	public ChannelContext(EventNotifier eventNotifier,
				  ISecureNioChannel secureChannel, SelectionKey key){
		// The buffers are passed as null so the buffer getters fall back to the secure channel's
		// buffer handler. The field is set after this(...) because the delegated constructor does
		// not take it.
		this(eventNotifier,
			secureChannel.getIOChannel(), 
			secureChannel,
			null, 
			null,
			key);
		
		_secureChannel = secureChannel;
	}

	/**
	 * Constructor for unencrypted data.
	 * We may pass the same channel both as Selectable and Data (applicative) channel, constructing a protocol handler
	 * @param eventNotifier event notifier to get notified about connection errors
	 * @param selectableChannel The channel registered with the selector (transport channel) 
	 * @param byteChannel The channel used as application channel
	 * @param key the key assigned to the socket channel
	 */
	public ChannelContext(EventNotifier eventNotifier,
			SocketChannel selectableChannel, ByteChannel byteChannel, SelectionKey key) {
		this(eventNotifier, selectableChannel, byteChannel,
				new BufferContext(BUF_SIZE), 
				new BufferContext(BUF_SIZE),
				key);
	}
	
	/**
	 * Constructor with explicitly given read and write buffers
	 * @param eventNotifier event notifier to get notified about connection errors
	 * @param selectableChannel The channel registered with the selector (transport channel) 
	 * @param byteChannel The channel used as application channel
	 * @param readBuffer the buffer to use in channel reads
	 * @param writeBuffer the buffer to use in channel writes
	 * @param key the key assigned to the socket channel
	 */
	public ChannelContext(EventNotifier eventNotifier,
						  SocketChannel selectableChannel,
						  ByteChannel byteChannel,
						  BufferContext readBuffer,
						  BufferContext writeBuffer,
						  SelectionKey key) {
		
		_eventNotifier = eventNotifier;
		
		_selectableChannel = selectableChannel;
		_byteChannel = byteChannel;
		_readBuffer = readBuffer;
		_writeBuffer = writeBuffer;
		_selectionKey = key;
		
		_closing = false;
	}

	public ByteChannel getByteChannel() {
		return _byteChannel;
	}
	
	public SocketChannel getSelectableChannel() {
		return _selectableChannel;
	}

	public BufferContext getReadBuffer() {
		// A null buffer is valid only after a secure channel has been set; otherwise there is
		// nothing to fall back to.
		if (_readBuffer != null){
			return _readBuffer;
		} else { 
			// It's a secure channel without SSL layer applied yet (during the handshake)
			return _secureChannel.getBufHandler().getReadBuffer();
		}
	}
	
	public BufferContext getWriteBuffer() {
		if (_writeBuffer != null){
			return _writeBuffer;
		} else { 
			// It's a secure channel without SSL layer applied yet (during the handshake)
			return _secureChannel.getBufHandler().getWriteBuffer();
		}
	}

	public SelectionKey getSelectionKey() {
		return _selectionKey;
	}
	
	public void setSelectionKey(SelectionKey selectionKey) {
		this._selectionKey = selectionKey;
	}
	
	public ChannelContext getPeer() {
		return _peer;
	}

	/**
	 * Links both sides. Passing null unlinks only this side, and the former peer keeps its
	 * reference to this context.
	 */
	public void setPeer(ChannelContext peer) {
		this.internal_setPeer(peer);
		if (peer != null) {
			peer.internal_setPeer(this);
		}
	}
	
	/**
	 * Sets one side only, so setPeer can link both sides without recursing.
	 */
	public void internal_setPeer(ChannelContext peer) {
		this._peer = peer;
	}
	
	public boolean isPeerTransferMode() {
	     return peerTransferMode;
	}

	public void setPeerTransferMode(boolean peerTransferMode) {
		this.peerTransferMode = peerTransferMode;
	}

	/** 
	 * Based on the state of the peer and this context, register for OP_READ and OP_WRITE
	 */
	public void updateRegistrations() {

		// With peer mode off, hasOutData looks at this context's own write buffer.
		setPeerTransferMode(false);
		
		// Enable or Disable the interest for OP_READ dependent on full state of read buffer 
		// and OP_WRITE dependent on having left data in the writeBuffer
		updateChannelEventRegistrations();

	}

	/**
	 * Enable or Disable the interest for OP_READ dependent on full state of read buffer.
	 * Enable or Disable the interest for OP_WRITE dependent on having left data in the writeBuffer (this or peer).
	 * Both peers are updated.
	 */
	public void updatePeerTransferRegistrations() {
		// Both sides switch to peer mode, so each one's write interest follows the data the other
		// has read.
		setPeerTransferMode(true);
		
		updateChannelEventRegistrations();
		
		ChannelContext peer = getPeer();
		if (peer != null) {
			
			peer.setPeerTransferMode(true);
			peer.updateChannelEventRegistrations();
		}
	}
	
	public void updateChannelEventRegistrations() {
		
		SelectionKey key = getSelectionKey();
		
		// An invalid key would throw CancelledKeyException on interestOps, so it is skipped.
		if (!key.isValid()) {
			return;
		}
		
		try {
			updateChannelEventRegistrations(key);
		} catch(CancelledKeyException e) {
			log.debug("The connection to {0} has been closed remotely", getSelectableChannel());
			try {
				// Close failures are ignored because the connection is already gone.
				close();
			} catch (IOException e1) {
			}
		}
	}
	
	/**
	 * Based on the state of the peer and this context, register for OP_READ and OP_WRITE
	 * Enable or Disable the interest for OP_READ dependent on full state of read buffer and OP_WRITE dependent
	 * on having left data in the writeBuffer (this or peer).
	 * In peerTransferMode both peers are taken into account when deciding if there is data to send
	 * @param key
	 * @throws CancelledKeyException in case the remote party has closed the other end of the channel
	 */
	public void updateChannelEventRegistrations(SelectionKey key) throws CancelledKeyException {
		
		assert (key != null);
		
		// Clears the interest set so both bits are recomputed from the current buffer state.
		key.interestOps(0);
		// Reading is enabled only while the read buffer has room. A full buffer stops reads until
		// its data is consumed.
		if (getReadBuffer().getBuf().hasRemaining()) {
			setInterest(key, SelectionKey.OP_READ);
		} else {
			unsetInterest(key, SelectionKey.OP_READ);
		}
		
		if (hasOutData()) {
			setInterest(key, SelectionKey.OP_WRITE);
		} else {
			unsetInterest(key, SelectionKey.OP_WRITE);
		}
		
		log.trace("The interest of key {0} has been updated to {1}", key.channel(), key.interestOps());
	}
	/**
	 * In peerTransferMode the data that should be sent is taken from the peer context, instead from
	 * the writeBuffer of this context.In turn, the space available for reading data
	 * is the readBuffer, and in the peer context it is the writeBuffer.
	 * @return true if has data to write on socket
	 */
	public boolean hasOutData() {
		if (!isPeerTransferMode()) {
			// A non-zero position means bytes are waiting in the write buffer.
			boolean hasData = getWriteBuffer().getBuf().position() > 0;
			ByteChannel byteChannel = getByteChannel();
			// The SSL layer may still hold encrypted bytes even when the plaintext buffer is
			// empty.
			if (!hasData && byteChannel instanceof SSLByteChannel) {
				SSLByteChannel sslByteChannel = (SSLByteChannel) byteChannel;
				hasData = sslByteChannel.hasOutData();
			}
			return hasData;
		}
		
		ChannelContext peer = getPeer();
		if (peer == null) {
			return false;
		}
		
		// In peer mode, the bytes to send are whatever the peer has read into its own read buffer.
		BufferContext buf = peer.getReadBuffer();
		boolean hasData = buf.position() > 0;
		return hasData;
	}
	
	
	private void setInterest(SelectionKey key, int interestVal) throws CancelledKeyException {
		key.interestOps(key.interestOps() | interestVal);
	}
	
	private void unsetInterest(SelectionKey key, int interestVal) throws CancelledKeyException {
		key.interestOps(key.interestOps() & ~interestVal);
	}
		
	/**
	 * From here on, reads and writes go through the SSL layer and its own buffers.
	 */
	public void updateChannelSSL(ISecureNioChannel secureChannel) {
		
		_byteChannel  = secureChannel;
		_readBuffer = secureChannel.getBufHandler().getReadBuffer();
		_writeBuffer = secureChannel.getBufHandler().getWriteBuffer();
		
	}
	
	public void updateChannelRaw() {

		log.trace("Updating raw channel of {0}", getSelectableChannel());
		
		 // Fresh buffers are created, so any data still held in the previous buffers is discarded.
		 _byteChannel = _selectableChannel;
		_readBuffer = new BufferContext(BUF_SIZE);
		_writeBuffer = new BufferContext(BUF_SIZE);
		// Possible secure nio channel is now not used
		if (_secureChannel != null) {
			((SSLByteChannel)_secureChannel).setInitHandshakeComplete(false);
		}
	}
	
	public boolean isClosing() {
		return _closing;
	}

	private void setClosing(boolean closing) {
		_closing = closing;
	}
	
	/**
	 * Closes at once if the socket is already closed or nothing is pending. Otherwise it marks the
	 * context as closing and asks for OP_WRITE so pending output can drain first.
	 */
	public void prepareForClosing() throws IOException {		
		
		if (!_selectableChannel.isOpen() || !hasOutData()) {
			close();
		} else {
			setClosing(true);
			
			try {
				setInterest(_selectionKey, SelectionKey.OP_WRITE);
			} catch (CancelledKeyException e) {
				log.debug("The connection to {0} has been closed remotely", getSelectableChannel());
			}
		} 
	}
	
	/**
	 *  Close the channel and all its registration resources associated with
	 *  the channel context and it peer.
	 * @throws IOException
	 */
	public void close() throws IOException {
		try {
			// Pending output is dropped, because the connection will not be written again.
			getWriteBuffer().clear();
			if (_selectionKey != null && _selectionKey.isValid()) {
				// Clears the interest set and the attachment before the key is cancelled.
				stopHandling();
				_selectionKey.cancel();
			}
			_byteChannel.close();
			// The byte channel may be the socket itself, so the socket is closed only if it is
			// still open.
			if (_selectableChannel.isOpen()) {
				log.debug("Closing channel {0}",_selectableChannel);
				_selectableChannel.close();
			}
			log.trace("Closed channel {0}",_selectableChannel);
		} finally {
			// This side is unlinked first. If the peer's close calls back into prepareForClosing
			// here, the repeated close finds no peer and the chain ends.
			ChannelContext peer = getPeer();
			if (peer != null) {
				setPeer(null);
				peer.prepareForClosing();
			}
			
			// Runs even if closing failed. Notification errors are logged and swallowed so they do
			// not replace the original IOException.
			if(_eventNotifier != null){
				try {
					_eventNotifier.notifyEvent(null, EventType.CLOSE, _selectableChannel);
				} catch(Exception _e) {
					log.warn("Failed to notify for CLOSE event.", _e);
				}
			}
		}
	}
	
	public boolean isEmpty() {
		// True when no input is buffered and nothing is waiting to be sent.
		return (getReadBuffer().position() == 0 && !hasOutData());
	}
	
	public void stopHandling() {
		// Requires a non-null key. With no attachment, the dispatcher logs the key and drops it.
		_selectionKey.interestOps(0);
		_selectionKey.attach(null);
	}
	
	@Override
	public String toString() {
		return super.toString() + "{" + _selectableChannel.toString() + "}";
	}
	
	public boolean isOpen() {
		return _selectableChannel.isOpen();
	}
	
	public ISecureNioChannel getSecureChannel() {
		return _secureChannel;
	}
	
	
	public void setSecureChannel(ISecureNioChannel nioChannel) {
		// Buffers are cleared so the getters use the secure channel's handler until
		// updateChannelSSL installs its buffers.
		_secureChannel = nioChannel;
		
		// Clear buffers
		_readBuffer = null;
		_writeBuffer = null;
	}
}
