/*
 * Runs one archive job per instance as a background worker and exposes its progress to a polling
 * caller. Callers store job parameters with SetParam and then call Start, which loads the native
 * DET library and launches run() on a new thread. run() does subclass preprocessing, then polls
 * the DET status every 10 seconds, then does subclass postprocessing, and maps every outcome to a
 * state, a percentage and an internal error code. The caller and the worker share these values,
 * plus the cancel flag and result string, through synchronized accessors. Stop and Delete set the
 * cancel flag and join the worker.
 */
package com.dratetro.dms.archivemgr;

import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETInterface;
import com.dratetro.dms.archivemgr.det.DETStatus;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.providerlib.IDMSProviderEngine;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

/**
 * Implements Runnable so that the instance itself is the worker thread's body. Subclasses supply
 * the two processing steps and may override cleanup and getStatusLoopExtraProcessing.
 */
public abstract class ArchiveMgrBase implements IDMSProviderEngine, Runnable {

    /**
     * Keys for paramTable. Hashtable lookups are case sensitive, so case variants such as
     * ObjectMonikerLowerCase and UNIQUE_MOBID_CASE are separate keys. Only Result, PLabel and
     * Access_Token are matched ignoring case, in GetParam and SetParam.
     */
    public final static String SourceHost = "Source_Server";

    public final static String DestinationHost = "Destination_Server";

    public final static String DestinationFolder = "Destination_Path";

    public final static String ObjectMoniker = "Moniker";

    public final static String ObjectMonikerLowerCase = "moniker";

    public final static String UNIQUE_MOBID = "UNIQUE_MOBID";

    public final static String UNIQUE_MOBID_CASE = "Unique_MobID";

    // Specify Temporary Directory for ArchiveMgrBase
    public final static String TemporaryDir = "TemporaryDirectory";

    public final static String UserName = "UserName";

    /**
     * SetParam writes "****" to the log instead of the value of this key.
     */
    public final static String PLabel = "Password";

    public final static String FrameSkipOffset = "FrameSkipOffset";

    public final static String Partition = "Partition";

    /**
     * GetParam answers this key from resultString, not from paramTable.
     */
    public final static String Result = "Result";

    public final static String JobID = "JobID";

    public final static String Resolution = "TargetVideoQuality";

    public final static String AudioQuality = "AudioQuality";

    public final static String Resolution2 = "Resolution";

    public final static String Quality = "Quality";

    public final static String Workspace = "Destination_Workspace";

    public final static String IncludeAudio = "Include Audio";

    public final static String IncludeFileAsset = "File Asset";

    /**
     * getDisplayName tries this key first and falls back to DisplayName2.
     */
    public final static String DisplayName = "display_name";

    public final static String DisplayName2 = "JOBINFO_NAME";

    public final static String SkipMotionEffect = "Skip Motion Effect";

    public final static String UseDETNullImpl = "UseDETNullImpl";

    // timeout in milliseconds when joining the worker thread on cancellation
    public final static long CANCEL_TIME_OUT = 1000L * 30;

    public final static long FailedToRetrieveFreeDiskSpace = -1L;

    public final static String Audio_Resolution_ALL = "All";

    public final static String Audio_Resolution_None = "None";

    public final static String Audio_Resolution_Uncompressed = "Uncompressed";

    public final static String Audio_Resolution_Proxy = "Proxy";

    /**
     * Name of the system property read by getForce64DllFlag.
     */
    protected final static String FORCE_64_DLL_FLAG = "com.dratetro.dms.force64dll";

    /**
     * SetParam masks the value of this key in the log, the same way as the password.
     */
    public final static String Access_Token = "avidAccessToken";

    private static final Logger s_logger = Logger.getLogger(ArchiveMgrBase.class.getPackage().getName());

    protected String sourceHost;

    protected String destinationHost;

    protected String username;

    protected String password;

    protected String destinationFolder;

    protected String moniker;

    protected String partition;

    protected String jobID;

    protected String resolution;

    protected String mobid;

    protected boolean skipMotionEffect;

    /**
     * When non-null, loginHelper logs in with this token and ignores username and password.
     */
    protected String token;

    /**
     * Used by createTemporaryDirectory when tempDir is null or empty.
     */
    protected String defaultTempDir = "c:\\temp";

    /**
     * Starts empty. createTemporaryDirectory appends the class's simple name and then the job name
     * to it.
     */
    protected String tempDir = new String();

    /**
     * Hashtable, so each put and get is synchronized and null keys or values throw
     * NullPointerException. Start clears it after logging the display name.
     */
    protected Hashtable<String, String> paramTable;

    /**
     * Must be assigned before Start, which dereferences it. Start turns the resulting exception
     * into a -1 return. The DET helper methods check for null, but Destroy and the default branch
     * of handleRunError do not.
     */
    protected DETInterface det = null;

    /**
     * This flag determines if the temporary directory has been cleaned or not
     */

    private static boolean initialized = false;

    /**
     * Null until one of the setAMHost overloads is called.
     */
    private String amHost;

    public ArchiveMgrBase() {

        paramTable = new Hashtable<String, String>();
    }

    /**
     * Sets display_name from DisplayName, or from DisplayName2 when the first is absent. It stays
     * null if neither key is present.
     */
    private void getDisplayName() {

        display_name = paramTable.get(DisplayName);

        if (display_name == null) {

            display_name = paramTable.get(DisplayName2);
        }

    }

    // cleans the class-wide temporary directory once per process, then creates the job's subdirectory
    public void createTemporaryDirectory(String jobName) {

        Runtime runtime = Runtime.getRuntime();

        try {
            // Collects garbage twice before logging memory figures. Any Throwable is caught so
            // that this diagnostic step never stops the directory from being created.
            System.gc();
            System.gc();
            s_logger.info("ArchiveMgrBase::ArchiveMgrBase Max   Memory=" + runtime.maxMemory());
            s_logger.info("ArchiveMgrBase::ArchiveMgrBase Total Memory=" + runtime.totalMemory());
            s_logger.info("ArchiveMgrBase::ArchiveMgrBase Free  Memory=" + runtime.freeMemory());
            s_logger.info("ArchiveMgrBase::ArchiveMgrBase current user=" + System.getProperty("user.name"));
            s_logger.info("ArchiveMgrBase::ArchiveMgrBase(" + this + ")");
        } catch (Throwable t) {
            s_logger.log(Level.INFO, "failed to run gc", t);
        }

        if ((tempDir == null) || (tempDir.length() == 0)) {
            tempDir = defaultTempDir;
        }

        // tDir is captured before the job name is appended, so the cleanup covers the whole class
        // folder. Example: tempDir empty, class FooMgr, job J1 gives tDir c:\temp\FooMgr and
        // tempDir c:\temp\FooMgr\J1.
        tempDir += "\\" + this.getClass().getSimpleName();
        File tDir = new File(tempDir);
        tempDir += "\\" + jobName;

        s_logger.info("tempDir=" + tempDir);

        // Locks the class because initialized is static. Only the first caller of any subclass
        // cleans its class folder; every later call, from any instance or subclass, skips the
        // delete.
        synchronized (ArchiveMgrBase.class) {

            if (initialized == false) {
                s_logger.info("deleting directory content on on=" + tDir);
                Util.recursiveDelete(tDir, 0);
                initialized = true;
            }
        }

        s_logger.info("creating directory based on =" + tempDir);
        File fTempDir = new File(tempDir);
        // File.mkdirs also returns false when the directory already exists, so the severe message
        // does not by itself mean the directory is missing.
        if (fTempDir.mkdirs()) {
            s_logger.info("created directory " + tempDir);
        } else {
            s_logger.severe("FAILED to create directory " + tempDir);
        }
    }

    // return the version of API
    public String GetAPIVersion() {
        return "1.0";
    }

    // return the version of release
    public String GetReleaseVersion() {
        return "5.0";
    }

    /**
     * Ignores its argument. Progress only changes through setCurrentPercentage.
     */
    public void SetPercentCompleted(int percentCompleted) {
    }

    public void SetState(int state) {
    }

    public int InitAPI() {
        return 0;
    }

    // destroy all allocated objects
    public int Destroy() {
        s_logger.info("ArchiveMgrBase::Destroy entering");

        det.Destroy();

        s_logger.info("ArchiveMgrBase::Destroy exiting");

        return (0);
    }

    // set parameter for the job
    public int SetParam(String sKey, String sValue) {
        // Only the logged copy is masked. The real value is stored, replacing any earlier value
        // for the same key.
        String logValue = (PLabel.equalsIgnoreCase(sKey) || Access_Token.equalsIgnoreCase(sKey)) ? "****" : sValue;
        s_logger.info("ArchiveMgrBase::SetParam(" + sKey + "," + logValue + ")");
        paramTable.put(sKey, sValue);
        return 0;
    }

    // retrieve the value by the parameter key
    public String GetParam(String sKey) {
        s_logger.info("ArchiveMgrBase::GetParam");

        // The key is compared ignoring case, so "result" also returns resultString.
        if (sKey.equalsIgnoreCase(Result)) {

            s_logger.info("ArchiveMgrBase::GetParam for Result=" + resultString);

            return resultString;
        }

        // Returns null for absent keys, including keys set before Start, because Start clears the
        // table.
        return paramTable.get(sKey);
    }

    /**
     * Fixed 5-second pause. An interruption is logged at FINE and swallowed.
     */
    public void waitForThirdParty() {
        try {
            Thread.sleep(5 * 1000);
        } catch (Exception e) {
            s_logger.log(Level.FINE, "failed to sleep", e);
        }
    }

    /**
     * Same cancel-and-join as Stop, but without the extra 5-second wait and without the memory
     * logging.
     */
    public int Delete() {
        s_logger.info(jobID + " ArchiveMgrBase::Delete(" + this + "), setting cancel flag");
        this.setCancelFlag(true);
        joinCurrentThread(false);
        return 0;
    }

    public int Pause() {
        return 40;
    }

    public int Resume() {
        return 40;
    }

    public String GetStateString(int nState) {
        return "";
    }

    // return the last error code
    public int GetLastError() {

        int retVal = 0;

        int err = getLastErrorInternal();

        if ((err == 2) || (err == 1) || (err == 3)) {

            retVal = 0;

        } else {
            retVal = this.lastError;
        }

        s_logger.info(jobID + " ArchiveMgrBase::GetLastError returns " + retVal);

        return retVal;
    }

    // return the message string of the given error code
    public String GetErrorString(int nErrorcode) {
        String retVal = "";

        s_logger.info(jobID + " ArchiveMgrBase::GetErrorString(" + nErrorcode + ")(" + this + ")");

        String errString = getLastErrorMessageInternal();

        // Codes 1 and 2 fall to the default text. Callers that pass GetLastError's result never
        // send them, because they arrive as 0.
        switch (nErrorcode) {
        case -11:
        case -7:
        case -6:
        case -5:
        case -4:
        case -3:
        case -2:
            retVal = lastErrorString;
            break;

        case -10:

            retVal = "Error: ";

            String detErrorString = errString;

            // For -10, -8 and -9, a null or empty stored message is replaced by a fixed hint.
            // Example: code -8 with an empty message gives "Third party software returns  an
            // unknown error, ...".
            if (detErrorString != null && detErrorString.length() > 0) {
                retVal += detErrorString;
            } else {
                retVal += " an unknown error, please check DETRefImplV2.log";
            }

            break;

        case -8:
            retVal = "Third party software returns ";

            detErrorString = errString;

            if ((detErrorString != null) && (detErrorString.length() > 0)) {
                retVal += detErrorString;
            } else {

                retVal += " an unknown error, please check third party software log and verify third party client software installation";
            }

            break;
        case -9:
            retVal = "Third party software returns null as the return XML, ";

            detErrorString = errString;

            if ((detErrorString != null) && (detErrorString.length() > 0)) {
                retVal += detErrorString;
            } else {

                retVal += " an unknown error, please check third party software log";
            }

            break;
        case 20:
            s_logger.info(jobID + " ArchiveMgrBase::GetErrorString returns " + errString);

            retVal = errString;
            break;

        case -1:

            retVal = "Provider Error: " + lastErrorString;
            break;

        case 0:
        case 3:

            retVal = ""; // no error
            break;

        default:

            retVal = "Unknown Error has occurred";
            break;
        }

        retVal = Util.TruncateMessageTo511(retVal);
        s_logger.info(jobID + " ArchiveMgrBase::GetErrorString returns " + retVal);

        return retVal;
    }

    /**
     * Does nothing when there is no worker. Otherwise it waits up to CANCEL_TIME_OUT, 30,000 ms,
     * optionally pauses 5 s more, and then calls cleanup. join does not stop the thread; the
     * worker notices the cancel flag only at its next poll, which may be up to 10 s away.
     */
    protected void joinCurrentThread(boolean waitForThirdPartyFlag) {

        try {
            if (workingThread != null) {

                try {
                    long tid = workingThread.getId();

                    s_logger.info(jobID + "before join for " + tid + "," + workingThread.getName());

                    workingThread.join(ArchiveMgrBase.CANCEL_TIME_OUT);

                    s_logger.info(jobID + "after join for " + tid);

                    if (waitForThirdPartyFlag) {
                        waitForThirdParty();
                    }

                    cleanup();

                } catch (Exception ex) {
                    s_logger.log(Level.SEVERE, jobID + ex.getMessage(), ex);
                }
                // Cleared even when join or cleanup threw, so a second Stop or Delete returns
                // immediately.
                workingThread = null;

            }
        } catch (Exception e) {
            s_logger.log(Level.SEVERE, e.getMessage(), e);
            // Only a failure outside the inner handler is recorded, as internal error -3.
            setLastErrorInternal(-3, Util.getStackTraceAsString(e));
        }

    }

    // stop the job;
    public int Stop() {

        s_logger.info(jobID + " ArchiveMgrBase::Stop(" + this + ")");
        this.setCancelFlag(true);

        joinCurrentThread(true);

        try {
            System.gc();
            System.gc();
            Runtime runtime = Runtime.getRuntime();
            s_logger.info("ArchiveMgrBase::ArchiveMgrBase Max   Memory=" + runtime.maxMemory());
            s_logger.info("ArchiveMgrBase::ArchiveMgrBase Total Memory=" + runtime.totalMemory());
            s_logger.info("ArchiveMgrBase::ArchiveMgrBase Free  Memory=" + runtime.freeMemory());
        } catch (Throwable t) {
            s_logger.log(Level.INFO, "failed to gc", t);
        }

        return 0;
    }

    // return the state of this job;

    public int GetState() {

        int state = getCurrentState();

        s_logger.info(jobID + " ArchiveMgrBase::GetState returns " + state);
        return state;
    }

    public int GetPercentCompleted() {

        int state = getCurrentPercentage();

        s_logger.info(jobID + " ArchiveMgrBase::GetPercentCompleted returns " + state);
        return state;

    }

    /**
     * This method gets the flag from System settings and returns it. If the flag says that the force64dll flag is set to true, then we will load the 64 bit version of the DLL
     * always.
     * 
     * @return true if the system property is set to "true"
     */

    protected boolean getForce64DllFlag() {

        boolean force64DllFlag = false;
        String force64DllFlagStr = System.getProperty(ArchiveMgrBase.FORCE_64_DLL_FLAG);
        s_logger.info(" force64DllFlagStr=" + force64DllFlagStr);
        if ((force64DllFlagStr != null) && (force64DllFlagStr.equals("true"))) {
            force64DllFlag = true;
        }
        s_logger.info(" force64DllFlag returns=" + force64DllFlag);
        return force64DllFlag;
    }

    // start this job, run in a separate thread
    public int Start() {

        try {

            setCurrentState(1);
            setCurrentPercentage(0);
            setCancelFlag(false);

            setResultString("Starting...");

            this.det.setForce64bit(getForce64DllFlag());

            this.det.LoadNativeLibrary();

            logStart();

            paramTable.clear();

            // The thread runs this object's run(). Its reference is kept so that Stop and Delete
            // can join it.
            workingThread = new Thread(this);
            workingThread.start();

        } catch (Exception e) {
            s_logger.info("ArchiveMgrBase::Start Failed");
            s_logger.severe(Util.getStackTraceAsString(e));

            resultString = Util.getStackTraceAsString(e);
            setLastErrorInternal(-3, Util.getStackTraceAsString(e));
            return -1;
        }
        return 0;

    }

    /**
     * Hook reached from run's failure paths and again from joinCurrentThread, so an override may
     * run twice for one job.
     */
    protected void cleanup() {

    }

    /**
     * Executes the preprocessing of the job
     * 
     */
    protected abstract void ExecutePreProcessing();

    /**
     * Receives false when the status loop ended in cancel or failure, and true otherwise. On the
     * true path, the error it leaves sets the final state: -1 gives failed, 2 or 3 give warning.
     */
    protected abstract void ExecutePostProcessing(boolean normalCompletion);

    /**
     * Returns null when det is null or the DET start has not been sent. GetStatus treats null as
     * error -1.
     */
    protected DETStatus DETGetStatus() {

        DETStatus statLocal = null;
        if (det != null) {

            s_logger.info(jobID + " ArchiveMgrBase::DETGetStatus is not null");

            if (det.isStartSent()) {
                statLocal = det.GetStatus();
            } else {

                s_logger.info(jobID + " ArchiveMgrBase::DETGetStatus Not calling det.GetStatus because isStartSent is false");
            }

        } else {

            s_logger.info(jobID + " ArchiveMgrBase::DETGetStatus det is null");

        }

        return statLocal;

    }

    protected void DETStop() {

        if (det != null) {

            s_logger.info(jobID + " ArchiveMgrBase::DETStop Calling det.Cancel()");

            det.Cancel();
        }

    }

    /**
     * Passes the public code from GetLastError, so internal codes 1, 2 and 3 reach the DET as 0.
     */
    protected String DETGetErrorString() {

        if (det != null) {
            return det.GetErrorString(this.GetLastError());
        }

        return "";
    }

    /**
     * Copies the DET percentage and state into the caller's object. It returns false for states
     * -8, -10 and -1, for a missing status and on an exception. A false result makes GetStatusLoop
     * stop after the current pass.
     */
    protected boolean GetStatus(DETStatus stat) {

        boolean result = false;
        try {

            DETStatus statLocal = DETGetStatus();
            if (statLocal != null) {

                stat.setPercentage(statLocal.getPercentage());

                stat.setState(statLocal.getState());

                s_logger.info(jobID + " ArchiveMgrBase::GetStatus, Percentage=" + stat.getPercentage() + ",State=" + stat.getState());
                if ((stat.getState() == -8) || (stat.getState() == -10)
                        || (stat.getState() == -1)) {

                    result = false;
                } else {
                    result = true;
                }
            } else {

                s_logger.info(jobID + " ArchiveMgrBase::GetStatus got a null from DETGetStatus()");
                setLastErrorInternal(-1, "Unknown Error from native call");
            }
        } catch (Exception e) {

            s_logger.info(jobID + " ArchiveMgrBase::GetStatus Failed");
            s_logger.severe(jobID + Util.getStackTraceAsString(e));

            resultString = Util.getStackTraceAsString(e);
            setLastErrorInternal(-3, Util.getStackTraceAsString(e));

        }
        return result;
    }

    /**
     * This method is a extra processing step for the Get status loop that can be overridden to provide any extra processing.
     */
    protected void getStatusLoopExtraProcessing() {

    }

    /**
     * The cancel check comes before the state checks, so cancellation wins even when the DET
     * reports completion. Example: state 5 at 0% is stored as 1%, then the thread sleeps 10 s and
     * polls again. States -8 and -10 make GetStatus return false, so the loop stores them, sleeps
     * once and returns them to handleRunNonError.
     */
    protected int GetStatusLoop() {

        int state = -1;

        boolean flag = true;
        do {
            DETStatus stat = new DETStatus(100, -1); // status as reported by the third party

            flag = this.GetStatus(stat);

            this.getStatusLoopExtraProcessing();

            try {

                state = stat.getState();

                if (isCancelFlag()) {

                    handleCancel();
                    break;
                } else if (state == 2) {

                    // the third party has finished, no need to query its status any further
                    handleComplete();
                    break;
                } else if (state == -1) {

                    handleError(state);
                    break;

                } else {
                    int p = stat.getPercentage();

                    s_logger.info(jobID + "ArchiveMgrBase::GetStatusLoop %=" + p + ", state=" + stat.getState());

                    // Clamps progress to 1..98 so that 99 and 100 are set only by the completion
                    // and final-state code. Example: 0 becomes 1, 100 becomes 98, 50 stays 50.
                    if (p <= 1) {
                        p = 1;
                    } else if (p >= 98) {
                        p = 98;
                    }

                    setCurrentPercentage(p);

                    setCurrentState(stat.getState());

                    Thread.sleep(10 * 1000);

                }

            } catch (InterruptedException e) {
                // The interruption is swallowed, and the loop keeps polling while GetStatus
                // returned true.
                s_logger.info(jobID + " ArchiveMgrBase::GetStatusLoop got an InterruptedException exception");

            }

        } while (flag == true);

        return state;
    }

    /**
     * The state parameter is only logged. With stored error -11 the result string becomes the
     * message; otherwise the DET message is used, or a fixed text when it is empty. It always ends
     * with 100%, state -1 and error -1.
     */
    private void handleError(int state) {

        String errorStr = "";

        if (this.getLastErrorInternal() == -11) {
            errorStr = resultString;

        } else {
            errorStr = DETGetErrorString();

            if ((errorStr == null) || (errorStr.isEmpty())) {
                errorStr = "Unknown Error from native call";
            }
        }

        s_logger.info(jobID + " ArchiveMgrBase::GetStatusLoop job has error because getCurrentState returns " + state + " errorString=" + errorStr);

        setCurrentPercentage(100);
        setCurrentState(-1);
        setLastErrorInternal(-1, errorStr);

    }

    /**
     * Holds the job at 99% and state 1 so that it still looks busy during postprocessing.
     * handleRunNonError then sets 100% and the final state.
     */
    private void handleComplete() {

        s_logger.info(jobID + " ArchiveMgrBase::GetStatusLoop job is completed, set % to 99 and job is processing");
        setCurrentPercentage(99);
        setCurrentState(1);

    }

    /**
     * Asks the DET to cancel and records 100% and state 4. It then pauses 5 s for the third party.
     */
    private void handleCancel() {
        s_logger.info(jobID + " ArchiveMgrBase::GetStatusLoop job is cancelled because isCancelFlag is true");
        DETStop();
        setCurrentPercentage(100);
        setCurrentState(4);
        waitForThirdParty();
    }

    private void logStart() {

        getDisplayName();
        s_logger.info("#JobAnalysis#" + jobID + ", Started, name=" + display_name);
    }

    /**
     * Writes one "#JobAnalysis#" summary line. Cancellation takes precedence over the state, and
     * for state -1 the message comes from GetErrorString.
     */
    private void logFinish() {

        if (isCancelFlag() == true) {

            s_logger.info("#JobAnalysis#" + jobID + ", Cancelled");

        } else {

            int state = this.getCurrentState();

            switch (state) {
            case 2:

                s_logger.info("#JobAnalysis#" + jobID + ", Succeeded with " + this.resultString);
                break;

            case -1:
                String errorString = this.GetErrorString(this.GetLastError());
                s_logger.info("#JobAnalysis#" + jobID + ", Failed with " + errorString);

                break;

            case -2:
                s_logger.info("#JobAnalysis#" + jobID + ", Succeeded with warning, result=" + this.resultString);

                break;

            default:

                s_logger.info("#JobAnalysis#" + jobID + ", state=" + state + ",InternalError=" + getLastErrorInternal());

            }

        }
    }

    /**
     * Only the error code left by preprocessing picks the path: 0 and 3 continue to polling, all
     * others go straight to a final state. An exception stores its stack trace and error -3 but
     * leaves the state unchanged. logFinish runs in every case.
     */
    @Override
    public void run() {

        try {

            s_logger.info(jobID + " ArchiveMgrBase::run starts");

            setCurrentState(1);
            setCurrentPercentage(0);
            s_logger.info(jobID + " ArchiveMgrBase::run set job to processing and % to 0 and execute preprocessing");
            ExecutePreProcessing();

            s_logger.info(jobID + " ArchiveMgrBase::run finish preprocessing");

            int err = this.getLastErrorInternal();
            if ((err == 0) || (err == 3)) {

                handleRunNonError(err);

            } else {

                handleRunError(err);

            }

        } catch (Exception e) {
            s_logger.info(jobID + " ArchiveImpl::Start Failed");
            s_logger.severe(Util.getStackTraceAsString(e));

            setResultString(Util.getStackTraceAsString(e));
            setLastErrorInternal(-3, Util.getStackTraceAsString(e));
        }

        logFinish();

    }

    /**
     * err is used only in a log message. Polling starts from 1% so that the caller sees progress
     * once preprocessing is done.
     */
    private void handleRunNonError(int err) {
        // normal, error-less path

        s_logger.info(jobID + " ArchiveMgrBase::run Preprocessing done and percentage is set to 1");

        setCurrentPercentage(1);

        int state = GetStatusLoop();

        s_logger.info(jobID + " ArchiveMgrBase::run GetStatusLoop returns state=" + state);

        // For -8 and -10 the DET message is recorded and the state becomes -1. States -1 and
        // cancel were already finalized by handleError and handleCancel.
        if ((state == -1) || (state == -8) || (state == -10) || (isCancelFlag() == true)) {

            if ((state == -8) || (state == -10)) {

                String errorStr = DETGetErrorString();

                s_logger.info(jobID + " ArchiveMgrBase::run=FAILURE_IN_NATIVE_CODE || FAILURE_IN_DETMOVE_NATIVE_CODE because of lastError=" + err + ",errorStr=" + errorStr);

                setLastErrorInternal(state, errorStr);

                setCurrentPercentage(0);
                setCurrentState(-1);

            }

            this.ExecutePostProcessing(false);

            cleanup();

        } else {
            // Example: preprocessing left code 3 and postprocessing did not change it, so the
            // final state is -2, warning, at 100%.
            s_logger.info(jobID + " ArchiveMgrBase::run PostProcessing starts");

            this.ExecutePostProcessing(true);

            int error = this.getLastErrorInternal();

            s_logger.info(jobID + " ArchiveMgrBase::run PostProcessing done and error is " + error);

            if (error == -1) {
                setCurrentPercentage(100);
                setCurrentState(-1);

            } else if ((error == 2) || (error == 3)) {
                setCurrentPercentage(100);
                setCurrentState(-2);

            } else {
                setCurrentPercentage(100);
                setCurrentState(2);
            }

        }
    }

    /**
     * Maps a preprocessing error code to a final state, without polling the DET. For -7 and the
     * grouped codes, the stored message is kept for GetErrorString. Codes 1 and 2 mean the job
     * already finished, and give states 2 and -2 at 100%. cleanup always runs afterwards.
     */
    private void handleRunError(int err) {

        String errorStr = null;
        switch (err) {

        case -7: {

            setCurrentState(-1);

            setCurrentPercentage(0);
        }

            break;

        // Replaces the stored message with the third party's text, or a fixed hint when that text
        // is empty.
        case -8: {

            s_logger.info(jobID + " ArchiveMgrBase::run=ENGINE_ERROR because of lastError=FAILURE_IN_NATIVE_CODE");

            errorStr = "Third party software returns ";

            String detErrorString = DETGetErrorString();

            if ((detErrorString != null) && (detErrorString.length() > 0)) {
                errorStr += detErrorString;
            } else {

                errorStr += " an unknown error, please check third party software log";
            }

            s_logger.info(jobID + " ArchiveMgrBase::run=ENGINE_ERROR because of lastError=" + err + ",errorStr=" + errorStr);

            setLastErrorInternal(err, errorStr);

            setCurrentPercentage(0);
            setCurrentState(-1);
        }

            break;

        case -11:

        case -6:

        case -5:
        case -4:

        case -3:
        case -2:
        case 3:
        case 20: {

            setCurrentState(-1);
            setCurrentPercentage(0);

        }

            break;

        case 1: {

            s_logger.info(jobID + " ArchiveMgrBase::run, state=" + 2 + " because job is already finished");

            setCurrentPercentage(100);
            setCurrentState(2);
        }

            break;

        case 2: {

            s_logger.info(jobID + " ArchiveMgrBase::run, state=" + (-2) + " because job is already finished with warning");

            setCurrentPercentage(100);
            setCurrentState(-2);

        }

            break;
        // Asks the DET for a message only if its start was sent; otherwise the generic text is
        // kept.
        default:

            errorStr = "Unknown third party error.  Please consult third party software logs";

            if (det.isStartSent()) {

                errorStr = DETGetErrorString();

            }

            s_logger.info(jobID + " ArchiveMgrBase::run=ENGINE_ERROR because of lastError=" + err + ",errorStr=" + errorStr);

            setLastErrorInternal(err, errorStr);

            setCurrentPercentage(0);
            setCurrentState(-1);

            break;
        }

        cleanup();
    }

    protected String getAMHost() {
        return amHost;
    }

    protected void setAMHost(String name) {
        amHost = name;

    }

    /**
     * Resolves the host through the connection's project node. Command failures and vetoes
     * propagate to the caller.
     */
    public void setAMHost(IRemoteDbConnection conn) throws CommandFailedException, OperationVetoException {
        setAMHost(Util.getAMHost(conn.getProjectNode()));

    }

    public String getArchiveProjectName() {
        return "AvidAM";

    }

    private String lastErrorString = "";

    /**
     * Written by the worker and read by caller threads. The synchronized accessors below share the
     * instance lock with the state and percentage accessors.
     */
    private int lastError = 0;

    protected synchronized int getLastErrorInternal() {
        return lastError;
    }

    protected synchronized void setLastErrorInternal(int flag, String msg) {
        lastError = flag;
        lastErrorString = msg;
    }

    protected synchronized String getLastErrorMessageInternal() {
        return lastErrorString;
    }

    private String resultString;

    private int currentState = 0;

    private int currentPercentage = 0;

    /**
     * Set by Stop or Delete on the caller's thread and read by the worker at each poll. The
     * synchronized accessors make the write visible across threads.
     */
    private boolean cancelFlag = false;

    /**
     * Get the currentPercentage
     * 
     * @return the currentPercentage
     */
    public synchronized int getCurrentPercentage() {
        return currentPercentage;
    }

    /**
     * @param currentPercentage
     *            the currentPercentage to set
     */
    public synchronized void setCurrentPercentage(int currentPercentage) {
        this.currentPercentage = currentPercentage;
    }

    public synchronized int getCurrentState() {
        return currentState;
    }

    /**
     * @param currentState
     *            the currentState to set
     */
    public synchronized void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    public synchronized boolean isCancelFlag() {
        return cancelFlag;
    }

    /**
     * @param cancelFlag
     *            the cancelFlag to set
     */
    public synchronized void setCancelFlag(boolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public synchronized String getResultString() {
        return resultString;
    }

    public synchronized void setResultString(String resultString) {
        this.resultString = resultString;
    }

    /**
     * A non-null token takes precedence over username and password. The password is never logged.
     * It returns whatever conn.hasLogin() reports after the attempt.
     */
    protected boolean loginHelper(IRemoteDbConnection conn) throws CommandFailedException {

        s_logger.info(jobID + " ArchiveMgrBase::loginHelper using (" + username + ",****," + (token != null ? "token" : "no token") + ")");

        if (token != null) {

            conn.loginWithToken(token);

        } else {
            conn.login(username, password, "nxncrypt");

        }
        return (conn.hasLogin());

    }

    private Thread workingThread = null;

    /**
     * name of the job, used for logging
     */
    private String display_name = null;

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token
     *            the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    protected ISharedStorageFileClassFactory ssfCF;

    {
        // The instance initializer runs before the constructor body, so every instance gets ssfCF
        // from SharedStorageFileClassFactory.getInstance().
        ssfCF = SharedStorageFileClassFactory.getInstance();
    }

}
