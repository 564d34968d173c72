/*
 * Runs one background thread that takes posted messages from an unbounded queue in FIFO order and
 * hands each message's type, three ints and object to a single listener. Posting from any thread
 * only enqueues, so the listener runs on the looper's own thread and its calls never overlap.
 * Posting the dead type stops the thread after earlier messages have been delivered.
 */
package com.wo.voice.concurrent;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageLooper {
    /*package*/  static final int MESSAGE_TYPE_DEAD = -1;

    private final BlockingQueue<Message> mQueue;
    private final WatcherThread mWatcherThread;
    private final MessageLooperListener mListener;

    private class Message {
        int type;
        int intParam1;
        int intParam2;
        int intParam3;
        Object objParam;
    }

    class WatcherThread extends Thread {
        @Override
        public void run() {
            runLoop();
        }

        /**
         * An interrupt while waiting only breaks the inner loop; shouldExit stays false, so the
         * outer loop resumes taking messages and only the dead message ends the thread.
         */
        private void runLoop() {
            boolean shouldExit = false;
            while (!shouldExit) {
                while (true) {
                    try {
                        Message msg = mQueue.take();
                        if (msg.type == MESSAGE_TYPE_DEAD) {
                            shouldExit = true;
                            break;
                        }
                        mListener.onMessage(msg.type, msg.intParam1, msg.intParam2, msg.intParam3, msg.objParam);
                    } catch (InterruptedException e) {
                        Log.e("MessageLooper", "InterruptedException!");
                        break;
                    }
                }
            }
        }
    }

    /**
     * The thread starts at construction and blocks on the empty queue, so the listener must be
     * ready to receive calls from then on.
     */
    public MessageLooper(MessageLooperListener messageListener) {
        mQueue = new LinkedBlockingQueue<>();
        mListener = messageListener;
        mWatcherThread = new WatcherThread();
        mWatcherThread.start();
    }

    public interface MessageLooperListener {
        void onMessage(int type, int param1, int param2, int param3, Object obj);
    }

    /**
     * The shorter overloads fill the missing ints with 0 and the object with null.
     */
    public void postMessage(int type) {
        postMessage(type, 0, 0, 0, null);
    }

    public void postMessage(int type, int param1) {
        postMessage(type, param1, 0, 0, null);
    }

    public void postMessage(int type, int param1, int param2) {
        postMessage(type, param1, param2, 0, null);
    }

    public void postMessage(int type, int param1, int param2, int param3) {
        postMessage(type, param1, param2, param3, null);
    }

    public void postMessage(int type, Object obj) {
        postMessage(type, 0, 0, 0, obj);
    }

    public void postMessage(int type, int param1, int param2, int param3, Object obj) {
        Message message = new Message();
        message.type = type;
        message.intParam1 = param1;
        message.intParam2 = param2;
        message.intParam3 = param3;
        message.objParam = obj;

        // offer on an unbounded LinkedBlockingQueue always succeeds and, unlike put, is not
        // refused when the posting thread has been interrupted.
        mQueue.offer(message);
    }

    /**
     * Counts messages queued but not yet taken, so the message being handled is not included.
     */
    public int getMessageCount() {
        return mQueue.size();
    }

    /**
     * Queued behind pending messages, so those are still delivered before the thread ends;
     * messages posted afterwards are never handled.
     */
    public void destroy() {
        postMessage(MESSAGE_TYPE_DEAD);
    }
}
