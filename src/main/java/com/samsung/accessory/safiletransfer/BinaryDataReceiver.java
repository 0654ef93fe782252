/*
 * Receives a file as a stream of binary chunks and writes it to a temporary file on a separate
 * worker thread. prepareToReceive must run first: it starts the worker, opens the temporary output
 * file and rewrites the request's destination path. handleChunk then copies each chunk and queues
 * its write on the worker. Each write checks the one-byte header, appends the payload, tracks the
 * byte total against the requested size, and reports progress, errors and completion to the event
 * handler. On completion the temporary file is renamed to its final name, while cleanup deletes it
 * and stops the worker.
 */
package com.samsung.accessory.safiletransfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BinaryDataReceiver {

    private static final String LOG_TAG = "FileTransfer/BinaryDataReceiver";
    /**
     * Size of the header byte at the start of each chunk; the payload begins right after it.
     */
    private static final int MSG_ID_LENGTH = 1;

    private OutputStream mReceiverOutputStream;
    private boolean mIsCompleted;
    private long mTotalReceivedBytes;
    private DataHandler mDataHandler;
    private HandlerThread mReceiverWorker;
    private String mFilePath;
    private SetupRequest mFileRequest;
    private FTConsumerImpl.EventHandler mEventHandler;
    /**
     * Once set by cleanup, every later chunk is dropped.
     */
    private boolean mStopRequested = false;
    private Runnable mWriteChunkTask = null;
    /**
     * Counts chunks since the last progress report; a report goes out on every fifth chunk.
     */
    private int mProgressCount = 0;

    public BinaryDataReceiver(FTConsumerImpl.EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public synchronized boolean prepareToReceive(SetupRequest request) {
        boolean retValue = false;
        mTotalReceivedBytes = 0;
        // Chunk writes run on this thread's looper, off the caller's thread.
        mReceiverWorker = new HandlerThread("DataReceiverWorker");
        mReceiverWorker.start();
        if (null != mReceiverWorker.getLooper()) {
            mDataHandler = new DataHandler(mReceiverWorker.getLooper());
        }
        mFileRequest = request;
        String filepath = FileTransferUtil.getNewFileName(mFileRequest.getFileName(),
                mFileRequest.getDestinationFilePath(), "ReceivedFile");
        // A null path makes the method return false without opening anything.
        if (filepath != null) {
            File receiverFile = new File(filepath);
            try {
                if (openStream(receiverFile.getAbsolutePath())) {
                    // The request gets the path cut before its last "_temp", e.g.
                    // "/dir/a.txt_temp" gives "/dir/a.txt".
                    request.setDestinationFilePath(filepath.substring(0,filepath.lastIndexOf("_temp")));
                    Log.d(LOG_TAG,"Prepare successful");
                    retValue = true;
                }
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG,"FileReceiver() FileNotFoundException ", e);
            }
        }
        return retValue;
    }

    /**
     * Closes any stream left from an earlier transfer before opening the new one. FileOutputStream
     * creates or truncates the file and reports failure by throwing, so the method returns true
     * whenever it returns.
     */
    private synchronized boolean openStream(String filePath) throws FileNotFoundException {

        if (mReceiverOutputStream != null) {
            try {
                mReceiverOutputStream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG,"closeOutStream() IOException :" + e);
            }
        }
        mReceiverOutputStream = new FileOutputStream(filePath);
        mFilePath = filePath;
        return true;
    }

    public synchronized void handleChunk(byte[] recvArr) {
        // Once the transfer is complete or stopped, the chunk is dropped and the worker looper is
        // told to quit.
        if(mIsCompleted || mStopRequested) {
            mDataHandler.getLooper().quit();
            Log.w(LOG_TAG,"Already completed sending / stop requested");
            return ;
        }

        // The chunk is copied because the write runs later on the worker thread, after the caller
        // may have reused its array.
        final byte[] localCopy = new byte[recvArr.length];
        System.arraycopy(recvArr, 0, localCopy, 0, recvArr.length);
        mWriteChunkTask = new Runnable() {

            @Override
            public void run() {
                writeData(localCopy);
            }
        };
        // A single looper runs posted tasks one at a time, so chunks are written in the order they
        // arrived.
        mDataHandler.post(mWriteChunkTask);
    }

    /**
     * Runs on the worker thread and takes the same lock as the public methods, so it waits while
     * handleChunk or cleanup holds it.
     */
    private synchronized boolean writeData(byte[] recvArr) {
        Log.d(LOG_TAG,"Incoming data Length:" + recvArr.length);
        boolean sendSuccess = false;
        // Tasks queued before completion or cleanup still run, and they stop here once the stream
        // has been closed.
        if (null == mReceiverOutputStream) {
            Log.e(LOG_TAG,"no receive stream");
            return false;
        }

        //Get the first byte which is data chunk header
        if (recvArr.length > 0) {
            int uMsgId = recvArr[0];
            Log.d(LOG_TAG,"Binary Chunk header:" + uMsgId);
            // A first byte other than 1 rejects the chunk: message 2 goes to the event handler and
            // nothing is written.
            if (uMsgId != 1) {
                Log.e(LOG_TAG,"Not a data chunk header!!");
                FileTransferUtil.sendMessage(mEventHandler,
                                             2,
                                             null);
                return false;
            }
        }

        int dataLen = recvArr.length - MSG_ID_LENGTH;
        try {
            File f = new File(mFilePath);
            // If the temporary file has disappeared, the stream is closed and message 2 is sent
            // instead of writing.
            if (f.isFile() && f.exists()) {
                mReceiverOutputStream.write(recvArr, MSG_ID_LENGTH, dataLen);
                mReceiverOutputStream.flush();
            } else {
                Log.e(LOG_TAG,"Unable to open file '" + mFilePath + "'");
                closeOutStream();
                FileTransferUtil.sendMessage(mEventHandler,
                                             2,
                                             null);
                return false;
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG,"Unable to open file '" + mFilePath + "'");
            closeOutStream();
            FileTransferUtil.sendMessage(mEventHandler,
                                         2,
                                         null);
            return false;
        }catch (IOException e) {
            Log.e(LOG_TAG,"Error reading file '" + mFilePath + "'");
            closeOutStream();
            FileTransferUtil.sendMessage(mEventHandler,
                                         2,
                                         null);
            return false;
        }
        mTotalReceivedBytes  += dataLen;
        // The chunk is already on disk when the total is checked. Going over the requested size
        // deletes the temporary file and stops the worker; e.g. size 250 with 100-byte payloads
        // fails on the third chunk at 300.
        if(mTotalReceivedBytes > mFileRequest.getFileSize()) {
            Log.e(LOG_TAG,"Some other data was received. Aborting.");
            cleanup();
            FileTransferUtil.sendMessage(mEventHandler,
                                         2,
                                         null);
            return false;
        } else {
            sendSuccess = true;
        }
        mProgressCount++;
        // With size 1000 and 100-byte payloads, chunk 5 reports 500 and resets the count. Chunk 10
        // reaches 1000 and is reported by the completion branch below instead.
        if(mProgressCount == 5 &&
           (mTotalReceivedBytes < mFileRequest.getFileSize())){
            sendProgressMessage(mTotalReceivedBytes, FileTransferUtil.MSG_FT_PROGRESS_DATA);
            mProgressCount = 0;
        }
        if(mTotalReceivedBytes == mFileRequest.getFileSize()) {
            Log.i(LOG_TAG,"fileRead() Completed Receiving " + mTotalReceivedBytes);
            sendProgressMessage(mTotalReceivedBytes, FileTransferUtil.MSG_FT_PROGRESS_DATA);
            // The final name is the temporary path without its "_temp" suffix.
            String newname=mFilePath.substring(0, mFilePath.lastIndexOf("_temp"));
            File f=new File(newname);

            // If a file with the final name already exists, the current time in milliseconds goes
            // between name and extension, e.g. "/d/photo.jpg" becomes "/d/photo12345.jpg".
            if (f.isFile() && f.exists()) {
           String filePath;
           String fileName;
           String fileExt;
           
           filePath = newname.substring(0, newname.lastIndexOf("/") + 1);
           // A name without an extension keeps all of it and gets none.
           int extStart = newname.lastIndexOf(".") > newname.lastIndexOf("/") ? newname.lastIndexOf(".") : newname.length();
           fileName = newname.substring(mFilePath.lastIndexOf("/") + 1, extStart);
           fileExt = newname.substring(extStart, newname.length());
           
           long milliSec = System.currentTimeMillis();
           String diffFileName = filePath + fileName + milliSec + fileExt;
           f = new File(mFilePath);
           
           if (f.renameTo(new File(diffFileName))) {
               Log.d(LOG_TAG, "File successfully renamed");
           } else {
               Log.e(LOG_TAG, "File rename failed");
           }

            } else {
            // Otherwise the temporary file takes the final name directly. A failed rename is only
            // logged, and completion is still reported.
            if (new File(mFilePath).renameTo(new File(newname))) {
           Log.d(LOG_TAG, "File successfully renamed");
        }else {

              Log.e(LOG_TAG, "File rename failed");

        }
    }
      
            Message msg = mEventHandler.obtainMessage(FileTransferUtil.MSG_FT_TRANSFER_COMPLETE);
            msg.setData(null);
            mEventHandler.sendMessage(msg);
            // Closing clears mFilePath, so a later cleanup call finds no temporary path and leaves
            // the received file in place.
            closeOutStream();
            mTotalReceivedBytes = 0;
            mIsCompleted = true;
        }
        Log.d(LOG_TAG,"Received=" +mTotalReceivedBytes  + " dataLen=" + dataLen);
        return sendSuccess;

    }

    /**
     * The byte count travels in the message bundle under the key "progress".
     */
    private void sendProgressMessage(long ack, int msgId) {
        Bundle b = new Bundle();
        b.putLong("progress", ack);
        Message msg = mEventHandler.obtainMessage(msgId);
        msg.setData(b);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Also drops the path and request, so queued writes stop at writeData's null-stream check
     * afterwards.
     */
    private synchronized void closeOutStream() {
        try {
            if (null != mReceiverOutputStream) {
                mReceiverOutputStream.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG,"closeOutStream() Exception" + e);
        }
        Log.d(LOG_TAG,"closeOutStream() closed ");
        mReceiverOutputStream = null;
        mFilePath=null;
        mFileRequest = null;
    }

    /**
     * Deletes the temporary file only while mFilePath is still set, that is, before completion or
     * an error closed the stream.
     */
    public synchronized void cleanup() {
        if (null != mFilePath) {
            File f = new File(mFilePath);
            if (f.isFile() && f.exists()) {
                if (f.delete())
                    Log.d(LOG_TAG,"temp file deleted successfully - " + mFilePath);
                else
                    Log.e(LOG_TAG,"temp file could not be deleted - ");
            }
        }
        if (mDataHandler != null && mWriteChunkTask != null) {
            // delete pending processing messages
            mDataHandler.removeCallbacksAndMessages(null);
        }
        // The worker thread ends with this receiver, whether or not the file was completed.
        if (mDataHandler != null) {
            mDataHandler.getLooper().quit();
        }
        // Set before closing the stream so that handleChunk drops any chunk that arrives
        // afterwards.
        mStopRequested = true;
        closeOutStream();
    }

    /**
     * A plain Handler bound to the worker looper; it defines no message handling and is used here
     * only to run posted tasks.
     */
    private static final class DataHandler extends Handler {
        public DataHandler(Looper looper) {
            super(looper);
        }
    }

}
