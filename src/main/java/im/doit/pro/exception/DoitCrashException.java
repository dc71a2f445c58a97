/*
 * Installs itself as the process-wide default uncaught-exception handler and turns each uncaught
 * throwable into an AgentError record saved through the app's agentErrorDao. Callers get the
 * single instance from getInstance and then call init, which keeps the previous default handler
 * before replacing it. On a crash, uncaughtException prints the trace, records it and ends the
 * process. The public handleException overloads let other code record a caught throwable without
 * ending the process, optionally with extra data appended to the notes.
 */
package im.doit.pro.exception;

import android.content.Context;
import android.os.Process;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.AgentError;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误报告.
 */
public class DoitCrashException implements Thread.UncaughtExceptionHandler {
	
	private static DoitCrashException INSTANCE = null;
	
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private DoitCrashException() {
	}

	public static DoitCrashException getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DoitCrashException();
		}
		return INSTANCE;
	}

	public void init(Context context) {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
		// The private handleException always returns true, so this test is false and the else
		// branch always runs. The saved previous handler is not invoked, and the process is killed
		// and then exited with status 10.
		if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
		} else {
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}

    /**
     * 自定义错误处理,收集错误信息并保存到数据库.
     * @param context
     * @param ex
     * @param data 附加到错误记录中的数据
     * @return 总是返回 true.
     */
    public boolean handleException(Context context, Throwable ex, String data) {
        return handleException(ex, data);
    }

    public boolean handleException(Context context, Throwable ex) {
        return handleException(ex);
    }
    
    private boolean handleException(Throwable ex, String data) {
        if (ex == null) {
            return true;
        }
        saveCrashInfoToDB(ex, data);
        return true;
    }

	/**
	 * 自定义错误处理,收集错误信息并保存到数据库.
	 * @param ex
	 * @return 总是返回 true.
	 */
    private boolean handleException(Throwable ex) {
	    if (ex == null) {
	        return true;
	    }
	    saveCrashInfoToDB(ex);
	    return true;
	}


    private String saveCrashInfoToDB(Throwable ex, String data) {
        AgentError agent = AgentError.buildError(ex);
        agent.setNotes(agent.getNotes() + "\n data : " + data);
        DoitApp.persist().agentErrorDao.createAndSaveLog(agent);
        return null;
    }
	
    private String saveCrashInfoToDB(Throwable ex) {
        AgentError agent = AgentError.buildError(ex);
        DoitApp.persist().agentErrorDao.createAndSaveLog(agent);
        return null;
    }

}
