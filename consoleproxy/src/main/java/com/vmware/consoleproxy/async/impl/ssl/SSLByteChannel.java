package com.vmware.consoleproxy.async.impl.ssl;

import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.consoleproxy.async.impl.EventNotifier;
import com.vmware.consoleproxy.async.impl.EventType;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

/**
 * Implementation of a secure socket channel (@see {@link ISecureNioChannel}).
 * 
 * To ensure no data transfer is blocked for a read or write operation, this class
 * handles certain scenario where the return value of {@link SSLEngine#wrap(java.nio.ByteBuffer, java.nio.ByteBuffer)}
 * and {@link SSLEngine#unwrap(java.nio.ByteBuffer, java.nio.ByteBuffer)} are different than <code>Status.OK</code>.
 * So that data transfer does not get cancelled abruptly. 
 */
public class SSLByteChannel implements ISecureNioChannel {
    final static Logger log=LoggerHelper.getLogger(SSLByteChannel.class.getName());

    protected static ByteBuffer emptyBuf = ByteBuffer.allocate(0);

    ///Will be working between the TCP layer, and the SSLEngine only
    // Use netInBuffer and netOutBuffer
    protected SocketChannel sc = null;

    protected ApplicationBufferHandler bufHandler;
    protected BufferContext netInBuffer;
    protected BufferContext netOutBuffer;

    protected SSLEngine sslEngine;

    protected boolean initHandshakeComplete = false;
    protected HandshakeStatus initHandshakeStatus;
    protected boolean closed = false;
    protected boolean closing = false;
    protected EventNotifier eventNotifier;

    public SSLByteChannel(EventNotifier eventNotifier, SocketChannel channel, SSLEngine engine, ApplicationBufferHandler bufHandler) throws IOException {
        this.eventNotifier = eventNotifier;
        sc = channel;
        this.bufHandler = bufHandler;
        this.sslEngine 	= engine;
        int netBufSize = sslEngine.getSession().getPacketBufferSize();

        if (netInBuffer == null) 	netInBuffer = new BufferContext(ByteBuffer.allocateDirect(netBufSize));
        if (netOutBuffer == null) netOutBuffer= new BufferContext(ByteBuffer.allocateDirect(netBufSize));
        reset();
    }

    public void reset(SSLEngine engine) throws IOException {
        this.sslEngine = engine;
        reset();
    }


    public void reset() throws IOException {
    	bufHandler.getReadBuffer().clear();
    	bufHandler.getWriteBuffer().clear();
    	netOutBuffer.position(0);
    	netOutBuffer.limit(0);
    	netInBuffer.position(0);
    	netInBuffer.limit(0);
        initHandshakeComplete = false;
        closed = false;
        closing = false;
        sslEngine.beginHandshake();
        initHandshakeStatus = sslEngine.getHandshakeStatus();
    }

    /**
     * Sends the SSL close message and closes the socket, also when the message cannot be flushed at once.
     *
     * @throws IOException if the network buffer could not be flushed or the engine is not in a closed state
     */
    @Override
    public void close() throws IOException {
        if (closing) return;
        closing = true;
        sslEngine.closeOutbound();

        if (!flush(netOutBuffer)) {
            sc.close();
            throw new IOException("Remaining data in the network buffer, can't send SSL close message; the socket is closed without it");
        }
        //prep the buffer for the close message
        netOutBuffer.clear();
        //perform the close, since we called sslEngine.closeOutbound
        SSLEngineResult handshake = sslEngine.wrap(emptyBuf, netOutBuffer.getBuf());
        //is there anything to send?
        if (handshake.getStatus() != Status.CLOSED) {
            throw new IOException("Invalid close state, will not send network data.");
        } else {
            netOutBuffer.flip();
            flush(netOutBuffer);
            closed = (!netOutBuffer.hasRemaining() && (handshake.getHandshakeStatus() != HandshakeStatus.NEED_WRAP));
            if (closed) {
                try {
                    sc.socket().close();
                    sc.close();
                } catch (Exception e) {
                    if (eventNotifier != null) {
                        try {
                            eventNotifier.notifyEvent(null, EventType.CLOSE, sc);
                        } catch (Exception ex) {
                            log.warn("Failed to notify for CLOSE event.", ex);
                        }
                    }
                    return;
                } catch (Throwable e) {
                    if (eventNotifier != null) {
                        try {
                            eventNotifier.notifyEvent(null, EventType.CLOSE, sc);
                        } catch (Exception ex) {
                            log.warn("Failed to notify for CLOSE event.", ex);
                        }
                    }
                    throw e;
                }
                if (eventNotifier != null) {
                    try {
                        eventNotifier.notifyEvent(null, EventType.CLOSE, sc);
                    } catch (Exception ex) {
                        log.warn("Failed to notify for CLOSE event.", ex);
                    }
                }
            } else {
                // Nothing writes after close, so the rest of the close message is not sent.
                sc.close();
            }
        }
        return;
    }

    @Override
    public ApplicationBufferHandler getBufHandler() {
        return bufHandler;
    }

    @Override
    public SocketChannel getIOChannel() {
        return sc;
    }

    @Override
    public int handshake(boolean read, boolean write) throws IOException {
        if (initHandshakeComplete) return 0; //we have done our initial handshake

        if (!flush(netOutBuffer)) {
            return SelectionKey.OP_WRITE;//we still have data to write
        }

        SSLEngineResult handshake = null;

        while (!initHandshakeComplete) {
            switch (initHandshakeStatus) {
                case NOT_HANDSHAKING:
                    //should never happen
                    throw new IOException("NOT_HANDSHAKING during handshake");
                case FINISHED:
                    //we are complete if we have delivered the last package
                    initHandshakeComplete = !netOutBuffer.hasRemaining();
                    //return 0 if we are complete, otherwise we still have data to write
                    return initHandshakeComplete?0:SelectionKey.OP_WRITE;
                case NEED_WRAP:
                    //perform the wrap function
                    handshake = handshakeWrap(write);
                    if ( handshake.getStatus() == Status.OK ){
                        if ( initHandshakeStatus == HandshakeStatus.NEED_TASK ) {
                            initHandshakeStatus = tasks();
                        }
                    } else {
                        throw new IOException("Unexpected status:" + handshake.getStatus() + " during handshake WRAP.");
                    }
                    //fall down to NEED_UNWRAP on the same call, will result in a
                    //BUFFER_UNDERFLOW if it needs data
                    if ( initHandshakeStatus != HandshakeStatus.NEED_UNWRAP || !flush(netOutBuffer)) {
                        //should actually return OP_READ if we have NEED_UNWRAP
                        return SelectionKey.OP_WRITE;
                    }
                    //fall through
                case NEED_UNWRAP:
                    handshake = handshakeUnwrap(read);
                    if ( handshake.getStatus() == Status.OK ){
                        if ( initHandshakeStatus == HandshakeStatus.NEED_TASK ) {
                            initHandshakeStatus = tasks();
                        }
                    } else if (handshake.getStatus() == Status.BUFFER_UNDERFLOW ){
                        //read more data, reregister for OP_READ
                        return SelectionKey.OP_READ;
                    } else {
                        throw new IOException("Invalid handshake status:" + initHandshakeStatus + " during handshake UNWRAP.");
                    }
                    break;
                case NEED_TASK:
                    initHandshakeStatus = tasks();
                    break;
                default:
                    throw new IllegalStateException("Invalid handshake status:" + initHandshakeStatus);
            }
        }
        return initHandshakeComplete?0:(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
    }

    protected SSLEngineResult handshakeWrap(boolean doWrite) throws IOException {
        //this should never be called with a network buffer that contains data
        //so we can clear it here.
        netOutBuffer.clear();
        //perform the wrap
        SSLEngineResult result = sslEngine.wrap(bufHandler.getWriteBuffer().getBuf(),netOutBuffer.getBuf());
        //prepare the results to be written
        netOutBuffer.flip();
        //set the status
        initHandshakeStatus = result.getHandshakeStatus();
        //optimization, if we do have a writable channel, write it now
        if (doWrite) flush(netOutBuffer);
        return result;
    }

    protected SSLEngineResult handshakeUnwrap(boolean doread) throws IOException {

        if (netInBuffer.position() == netInBuffer.limit()) {
            //clear the buffer if we have emptied it out on data
            netInBuffer.clear();
        }

        if (doread)  {
            //if we have data to read, read it
            int read = sc.read(netInBuffer.getBuf());
            if (read == -1) throw new IOException("EOF encountered during handshake.");
        }
        SSLEngineResult result;
        boolean cont = false;
        //loop while we can perform pure SSLEngine data
        do {
            //prepare the buffer with the incoming data
            netInBuffer.flip();
            //call unwrap
            result = sslEngine.unwrap(netInBuffer.getBuf(), bufHandler.getReadBuffer().getBuf());
            //compact the buffer
            netInBuffer.compact();
            //read in the status
            initHandshakeStatus = result.getHandshakeStatus();
            if ( result.getStatus() == Status.OK &&
                 result.getHandshakeStatus() == HandshakeStatus.NEED_TASK ) {
                //execute tasks if we need to
                initHandshakeStatus = tasks();
            }
            if (result.getStatus() == Status.BUFFER_OVERFLOW) {
                //enlarge the application read buffer and unwrap again
                bufHandler.getReadBuffer().enlargeBuffer();
                cont = true;
            } else {
                //perform another unwrap?
                cont = (result.getStatus() == Status.OK) &&
                        (initHandshakeStatus == HandshakeStatus.NEED_UNWRAP);
            }
        }while ( cont );
        return result;
    } //handshakeUnwrap

    protected HandshakeStatus tasks() {
        Runnable r = null;
        while ( (r = sslEngine.getDelegatedTask()) != null) {
            r.run();
        }
        return sslEngine.getHandshakeStatus();
    }

    @Override
    public boolean isInitHandshakeComplete() { return initHandshakeComplete; }
    public void setInitHandshakeComplete(boolean initHandshakeComplete) {
        this.initHandshakeComplete = initHandshakeComplete;
    }

    //===============================================================================
    // NIO Channel implemented methods
    //===============================================================================

    protected boolean flush(BufferContext buf) throws IOException {
    	int remaining = buf.remaining();
        if ( remaining > 0 ) {
        	int written = sc.write(buf.getBuf());
        	log.trace("SSL flush: written: {0} remaining: {1}", written, remaining - written);
        	return written >= remaining;
        }else {
            return true;
        }
    }

    @Override
    public int read(BufferContext dst) throws IOException {
    	if (dst.getBuf()!= bufHandler.getReadBuffer().getBuf() ) throw new IllegalArgumentException("You can only read using the application read buffer provided by the handler.");
        if (closing || closed) return -1;
        if (!initHandshakeComplete) throw new IllegalStateException("Handshake incomplete, you must complete handshake before reading data.");

        //read from the network
        int netread = sc.read(netInBuffer.getBuf());
        if (netread == -1) return -1;

        //the data read
        int read = 0;
        //the SSL engine result
        SSLEngineResult unwrap;
        do {
            //prepare the buffer
            netInBuffer.flip();
            //unwrap the data
            unwrap = sslEngine.unwrap(netInBuffer.getBuf(), dst.getBuf());
            //compact the buffer
            netInBuffer.compact();

            if (unwrap.getStatus() == Status.OK || unwrap.getStatus() == Status.BUFFER_UNDERFLOW) {
                //we did receive some data, add it to our total
                read += unwrap.bytesProduced();
                //perform any tasks if needed
                if (unwrap.getHandshakeStatus() == HandshakeStatus.NEED_TASK) tasks();
                //if we need more network data, then bail out for now.
                if (unwrap.getStatus() == Status.BUFFER_UNDERFLOW) break;
            }else if (unwrap.getStatus() == Status.BUFFER_OVERFLOW && read>0){
                //buffer overflow can happen, if we have read data, then
                //empty out the dst buffer before we do another read
                break;
            }else if (unwrap.getStatus() == Status.CLOSED) {
                //the peer sent its close message: we are done, with or without data
                break;
            }else {
                //buffer overflow without data read so far:
                //make sure data fits and try again
                dst.enlargeBuffer();
            }
        } while (netInBuffer.position() != 0);
        return read;
    }


    @Override
    public int write(BufferContext src) throws IOException {

    	// for writing into the network
        if (src.getBuf() == netOutBuffer.getBuf()) {
            return sc.write(src.getBuf());
    	}

        //make sure we can write to it
        if (src.getBuf() != bufHandler.getWriteBuffer().getBuf() ) throw new IllegalArgumentException("You can only write using the application write buffer provided by the handler.");
        if (closing || closed) throw new IOException("Channel is in closing state.");

        //the number of bytes written
        int written = 0;

        if (!flush(netOutBuffer)) {
            //we haven't emptied out the buffer yet
            return written;
        }

        //prepare the output buffer
        netOutBuffer.clear();
        //Loop until we have consumed the data or until I/O error
        while (true) {
        	//wrap the data
            SSLEngineResult result = sslEngine.wrap(src.getBuf(), netOutBuffer.getBuf());
            //increment the bytes consumed
            written += result.bytesConsumed();
        	//check result
            switch (result.getStatus()) {
                case OK :
                    netOutBuffer.flip();
                    //perform tasks
                    if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) tasks();
                    //write data to the channel
                    flush(netOutBuffer);
                    return written;
                case BUFFER_OVERFLOW:
                	//here we have to expand the buffer, and try again to write
                    netOutBuffer.enlargeBuffer();
                    break;
                default:
                	// this state is not expected
                    netOutBuffer.flip();
                    throw new IOException("Unable to wrap data, invalid engine state: " +result.getStatus());
            }
        }
    }



    @Override
    public boolean isOpen() {
        return sc.isOpen();
    }

    public boolean hasOutData() {
        return netOutBuffer.hasRemaining();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        BufferContext bc = new BufferContext(dst);
        return read(bc);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        BufferContext bc = new BufferContext(src);
        return write(bc);
    }

    @Override
    public SSLEngine getSslEngine() {
        return sslEngine;
    }

}
