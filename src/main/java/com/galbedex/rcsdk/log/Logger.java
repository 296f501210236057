/*
 * Writes messages to Android logcat under the fixed tag RCSDK, with instances cached per tag in a
 * shared Hashtable and one lazily created default instance. Each level method first compares the
 * instance's logLevel with the Android priority for that level. It then prefixes the message with
 * the location found by callerLocation, cuts the text into chunks of at most 3072 characters with
 * splitMessage, and sends each chunk to Log. logLevel starts at ERROR, so only error and
 * logException print until a caller lowers it; errorWithCause prints regardless of the level.
 */
package com.galbedex.rcsdk.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 日志追踪：在控制台 logcat 中显示日志的类<br>
 * 每条日志带有调用位置信息，并按日志级别过滤<br>
 * 包括：<br>
 * info, debug, verbose, warn, error 等五种<br>
 * 通常调用的方法是Logger.getInstance("tag").info("message ...")
 *
 */
public class Logger {

    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_DISABLED = false;
    public static final String LOG_TAG = "RCSDK";

    public static final String DEFAULT_TAG = "";

    public String tag;
    public static Logger DEFAULT_LOGGER;
    /**
     * Filled by getInstance so that each tag maps to a single shared instance.
     */
    public static Hashtable<String, Logger> LOGGERS = new Hashtable<String, Logger>();

    /** 最低输出级别，低于此级别的日志不输出 */
    public int logLevel = Log.ERROR;

    /**
     * 创建一个具有指定tag的Logger实例
     * 
     * @param tag
     */
    public Logger(String tag) {
	this.tag = tag;
    }

    /**
     * 获取日志实例，用于输出日志。<br>
     * 如果具有相应tag的Logger没有被实例化过，则实例化它；否则返回已经实例化的Logger
     * 
     * @param tag 日志的标志
     * @return Logger实例
     */
    synchronized public static Logger getInstance(String tag) {
	Logger log = LOGGERS.get(tag);
	if (log == null) {
	    log = new Logger(tag);
	    LOGGERS.put(tag, log);
	}
	return log;
    }

    /**
     * 获取默认的Logger实例。<br>
     * 如果默认的Logger没有被实例化过，则实例化它；否则返回已经实例化的Logger
     * 
     * @return Logger实例
     */
    synchronized public static Logger getDefault() {
	if (DEFAULT_LOGGER == null) {
	    // The default instance is kept outside LOGGERS, so getInstance("") returns a different
	    // object with the same tag.
	    DEFAULT_LOGGER = new Logger(DEFAULT_TAG);
	}
	return DEFAULT_LOGGER;
    }

    /**
     * Split message to multi list message,every element not more than
     * 3072 characters
     *
     * @param msg
     *            message to split
     * @return split list message
     */
    public static List<String> splitMessage(String msg) {
	List<String> messages = new ArrayList<String>();
	// Trimmed before splitting, so a message that is empty after trimming yields an empty list and
	// nothing is logged.
	msg = msg.trim();
	//单次日志打印的最大大小，超过此大小后，会被截断输出，分段提示
	int maxLen = 3 * 1024;
	int begin = 0;
	int end = maxLen;
	// Each pass takes [begin, end) and moves both ends on by 3072; a 7000-character message gives
	// chunks of 3072, 3072 and 856.
	while (begin < msg.length()) {
	    String chunk;
	    if (msg.length() <= end) {
		chunk = msg.substring(begin);
	    } else {
		chunk = msg.substring(begin, end);
	    }
	    messages.add(chunk);
	    begin = end;
	    end += maxLen;
	}
	return messages;
    }


    /**
     * 输出日志类型：信息
     * 
     * @param message 需要打印的日志信息
     */
    public void info(Object message) {
        // Android priorities rise from VERBOSE (2) through DEBUG, INFO and WARN to ERROR (6), so a
        // method prints only when logLevel is at or below its priority.
        if (logLevel <= Log.INFO) {
            String caller = callerLocation();
            if (caller != null) {
                // The prefix is added before splitting, so only the first chunk carries the caller
                // location.
                message = caller + " - " + message;
            }
            List<String> messages = splitMessage(message.toString());
            for (String msg : messages) {
                Log.i(LOG_TAG, msg);
            }
        }
    }

    /**
     * 输出日志类型：调试
     * 
     * @param message 需要打印的调试信息
     */
    public void debug(Object message) {
        if (logLevel <= Log.DEBUG) {
            String caller = callerLocation();
            if (caller != null) {
                message = caller + " - " + message;
            }
            List<String> messages = splitMessage(message.toString());
            for (String msg : messages) {
                Log.d(LOG_TAG, msg);
            }
        }
    }

    /**
     * 输出日志类型：冗余：详细描述的信息
     * 
     * @param message 需要打印的调试信息
     */
    public void verbose(Object message) {
        if (logLevel <= Log.VERBOSE) {
            String caller = callerLocation();
            if (caller != null) {
                message = caller + " - " + message;
            }
            List<String> messages = splitMessage(message.toString());
            for (String msg : messages) {
                Log.v(LOG_TAG, msg);
            }
        }
    }

    /**
     * 输出日志类型：警告
     * 
     * @param message 需要打印的调试信息
     */
    public void warn(Object message) {
        if (logLevel <= Log.WARN) {
            String caller = callerLocation();
            if (caller != null) {
                message = caller + " - " + message;
            }
            List<String> messages = splitMessage(message.toString());
            for (String msg : messages) {
                Log.w(LOG_TAG, msg);
            }
        }
    }

    /**
     * 输出日志类型：错误
     * 
     * @param message 需要打印的调试信息
     */
    public void error(Object message) {
        if (logLevel <= Log.ERROR) {
            String caller = callerLocation();
            if (caller != null) {
                message = caller + " - " + message;
            }
            List<String> messages = splitMessage(message.toString());
            for (String msg : messages) {
                Log.e(LOG_TAG, msg);
            }
        }
    }

    /**
     * 打印输出异常错误到控制台
     * 
     * @param e 异常对象
     */
    public void logException(Exception e) {
        if (logLevel <= Log.ERROR) {
            // Passing the exception lets Log print its stack trace; no caller prefix is added
            // here.
            Log.e(LOG_TAG, "error", e);
        }
    }

    /**
     * 打印输出异常错误到控制台，附带线程名、tag和调用位置
     * 
     * @param msg String message
     * @param cause Throwable
     */
    public void errorWithCause(String msg, Throwable cause) {
	String caller = callerLocation();
	// The thread name is written inside braces, followed by the tag and caller location in square
	// brackets.
	String logMsg = "{Thread:" + Thread.currentThread().getName() + "}" + "[" + tag + caller + ":] " + msg + "\n";
	Log.e(LOG_TAG, logMsg, cause);
    }
    
    /**
     * 返回调用者的线程名、文件名、行号和方法名，跳过本类和 Thread 的栈帧
     */
    public final String callerLocation() {
	String value = null;
	Thread curThread = Thread.currentThread();
	
	// The array starts with frames of the VM, Thread and Logger itself, which the loop below
	// skips.
	StackTraceElement[] stes = curThread.getStackTrace();
	
	if (stes == null) {
	    return null;
	}
	
	for (StackTraceElement ste : stes) {
	    if (ste.isNativeMethod()) {
		continue;
	    }
	    
	    if (ste.getClassName().equals(Thread.class.getName())) {
		continue;
	    }
	    
	    // Matches the exact runtime class, so frames of info, debug and callerLocation are all
	    // skipped.
	    if (ste.getClassName().equals(this.getClass().getName())) {
		continue;
	    }
	    
	    // The first frame that was not skipped belongs to the code that called into Logger.
	    value = this.tag + "[ " + Thread.currentThread().getName() + ": " + ste.getFileName() + ":"
		    + ste.getLineNumber() + " " + ste.getMethodName() + " ]";
	    
	    break;
	}
	
	// Null when every frame was skipped; the level methods then log the message without a prefix.
	return value;
    }    
}
