/*
 * Holds the per-channel state of a stream search: a growable byte buffer that accumulates received
 * bytes, plus the marks and lengths that request handlers set and read. Finder positions count
 * from the start of the stream, so getIndex subtracts _offset, the number of bytes already dropped
 * from the buffer front by compact. A handler records how far the buffer may be dropped with
 * setCompactMark, and the no-argument compact applies that mark.
 */
package com.vmware.consoleproxy.async.impl.transfer;

import com.vmware.consoleproxy.async.ChannelContext;
import com.vmware.consoleproxy.async.impl.BufferContext;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Keeps the state while searching for a match. This means that it holds the
 * substring, the current pointer to the source stream, etc.
 *
 */
public class MatchContext {

   private static final int BUF_SIZE = 2 * 1024;

   static final Logger log = LoggerHelper.getLogger(MatchContext.class.getName());

   private IRequestHandler _requestHandler;
   private ILineMatcher _lineHandler;
   private ChannelContext _channelContext;
   /**
    * Starts at 2 KiB; MatchProcessor calls expandBuffer and retries when appending overflows it.
    */
   private BufferContext _data = new BufferContext( BUF_SIZE);
   private int _mark = 0;
   private int _contentLength;
   /**
    * Total bytes removed from the front by compact; it only grows.
    */
   private int _offset;
   /**
    * Zero means nothing is pending, so compact() does nothing.
    */
   private int _compactMark = 0;
   private int _bodyEndPos = 0;

   public MatchContext(ChannelContext channelContext) {
      _channelContext = channelContext;
      _offset = 0;
   }

   public IRequestHandler getRequestHandler() {
      return _requestHandler;
   }

   public void setRequestHandler(IRequestHandler requestHandler) {
      _requestHandler = requestHandler;
   }

   public ChannelContext getChannelContext() {
      return _channelContext;
   }

   public void setChannelContext(ChannelContext channelContext) {
      _channelContext = channelContext;
   }

   public BufferContext getData() {
      return _data;
   }

   public void setData(BufferContext data) {
      _data = data;
   }

   public int getMark() {
      return _mark;
   }

   public void setMark(int mark) {
      log.trace("Setting mark for {0} to: {1}", this, mark);
      _mark = mark;
   }

   public ILineMatcher getLineHandler() {
      return _lineHandler;
   }

   public void setLineHandler(ILineMatcher lineHandler) {
      _lineHandler = lineHandler;
   }

   public void expandBuffer() {
      _data.enlargeBuffer();
   }

   public int getContentLength() {
      return _contentLength;
   }

   public void setContentLength(int contentLength) {
      log.trace("Setting Content Length to {0}", contentLength);
      _contentLength = contentLength;
   }

   public int getOffset() {
      return _offset;
   }

   /**
    * For example, after compact(100) and then compact(50), the offset is 150, so stream position
    * 170 maps to buffer index 20.
    */
   public int getIndex( int pos) {
      return pos - _offset;
   }
   public int getCompactMark() {
      return _compactMark;
   }

   public void setCompactMark(int compactMark) {
      _compactMark = compactMark;
   }

   public void compact() {
      int mark = getCompactMark();
      // After a compaction the mark is reset to 0, so the same prefix is never dropped twice.
      if ( mark > 0) {
         compact( mark);
         setCompactMark( 0);
      }
   }

   public void compact(int idx) {
      log.trace("Compacting MatchContext up to {0}. Offset={1}; Mark={2}.", idx, _offset, _mark);
      BufferContext data = getData();
      assert idx >= 0 && idx <= data.limit();
      int pos = data.position();
      // The limit is set to the write position and the position to idx, so compaction covers only
      // the written bytes from idx onward.
      data.limit( pos);
      data.position(idx);
      data.compact();
      // Both values shift by idx so that later stream positions and the mark still point at the
      // same bytes after they move.
      _offset += idx;
      _mark -= idx;
   }

   public int getBodyEndPos() {
      return _bodyEndPos;
   }

   public void setBodyEndPos(int bodyEndPos) {
      _bodyEndPos = bodyEndPos;
   }

}
