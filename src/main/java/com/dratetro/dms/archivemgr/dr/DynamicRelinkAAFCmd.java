/*
 * Starts a dynamic relink job on a relink service for one mob and waits for it to finish, running
 * under a retry wrapper. execute stores the mob id, job id, frame rate and resolution in fields
 * and hands this object to a RetryOperation, which drives call(). call() runs executeHelper and
 * records any exception in lastException instead of throwing it, and executeAux rethrows that
 * exception once the retry operation returns. executeHelper maps the resolution name to audio and
 * video parameters, builds a DRConfig, submits the relink through drsJobInfo and polls its status.
 * Per-run state lives in instance fields, so runs on one instance must not overlap.
 */
package com.dratetro.dms.archivemgr.dr;

import com.dratetro.dms.archivemgr.util.GetFileMobsCmd;
import com.dratetro.dms.utils.algorithm.IRetryOperation;
import com.dratetro.dms.utils.algorithm.RetryOperation;
import com.dratetro.drs.IDRSRelinkParameters.AMAMode;
import com.dratetro.drs.IDRSRelinkParameters.AllowMixedRate;
import com.dratetro.drs.IDRSRelinkParameters.AudioMode;
import com.dratetro.drs.IDRSRelinkParameters.NoMatchAction;
import com.dratetro.drs.IDRSRelinkParameters.VideoFormat;
import com.dratetro.drs.IDRSRelinkParameters.VideoMode;
import com.dratetro.drs.parameters.AudioParameters;
import com.dratetro.drs.parameters.DRConfig;
import com.dratetro.drs.parameters.DRSRelinkParameters;
import com.dratetro.drs.parameters.VideoParameters;
import com.dratetro.drservice.appdata.DRSJobInfo;
import com.dratetro.drservice.serviceapp.DRJobStatus;
import com.dratetro.workgroup.abplugins.util.Resolution;
import com.dratetro.workgroup.abplugins.util.Resolutions;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicRelinkAAFCmd implements IRetryOperation<Object> {
    private static final Logger s_logger = Logger.getLogger(DynamicRelinkAAFCmd.class.getPackage().getName());

    /**
     * Cleared at the start of each run and each attempt, and set to the exception of a failed
     * attempt; success() and executeAux read it.
     */
    private Exception lastException = null;
    /**
     * The four per-run fields are written by executeAux before each run and read by executeHelper
     * and its log messages.
     */
    String mobID = null;
    String jobID = null;
    String fps = null;
    String resolution = null;

    /**
     * Builds a new instance on every call; the host and credentials go into drsJobInfo and are
     * reused for every run of that instance.
     */
    public static DynamicRelinkAAFCmd getInstance(String ieHost, String username, String password, String drsHost) {
        return new DynamicRelinkAAFCmd(ieHost, username, password, drsHost);
    };

    /**
     * Keeps the credentials given at construction plus the source reference, group id and DRConfig
     * that executeHelper sets before each submission.
     */
    private DRSJobInfo drsJobInfo = new DRSJobInfo();
    /**
     * The same port is used both to submit the relink and to poll its status.
     */
    private String DRS_PORT = "58890";
    private String drsHost = null;

    private DynamicRelinkAAFCmd(String ieHost, String username, String password, String drsHost) {
        this.drsHost = drsHost;
        this.drsJobInfo.setAmHostName(ieHost);
        this.drsJobInfo.setAmUser(username);
        this.drsJobInfo.setAmPassword(password);

        s_logger.info("setting drsJobInfo(ieHost=" + ieHost + ",u=" + username + ",p=***,drsHost=" + drsHost
                + ")");
    }

    /**
     * Does a linear scan of the video resolutions and compares display names exactly, including
     * case; it returns the first match or null when no name matches.
     */
    Resolution findVideoResolutionFromFormat(String format) {
        Resolution found = null;
        List<Resolution> videoResList = Resolutions.video();
        for (Resolution resolution : videoResList) {
            if (resolution.getDisplayName().equals(format)) {
                found = resolution;
                break;
            }
        }
        return found;
    }

    /**
     * "All" and "Highest" both map to HighestQuality and "Lowest" maps to MostCompresses; any
     * other name is looked up and passed as its VCID string. An unknown name gives null, and a
     * null format throws NullPointerException at the first equals.
     */
    VideoParameters videoResolutionMapper(String format) {
        if (format.equals("All")) {
            return DRSRelinkParameters.getVideoParameters(VideoMode.HighestQuality, AMAMode.NATIVE);
        } else if (format.equals("Highest")) {
            return DRSRelinkParameters.getVideoParameters(VideoMode.HighestQuality, AMAMode.NATIVE);
        } else if (format.equals("Lowest")) {
            return DRSRelinkParameters.getVideoParameters(VideoMode.MostCompresses, AMAMode.NATIVE);
        } else {
            Resolution found = findVideoResolutionFromFormat(format);
            if (found != null) {
                return DRSRelinkParameters.getVideoParameters(Integer.toString(found.getVCID()), AMAMode.NATIVE);
            }
        }
        return null;
    }

    /**
     * Uses the same keywords as the video mapper, so "All" and "Highest" give HighestBR and
     * "Lowest" gives Compresses. Other names defer to the resolution lookup.
     */
    AudioParameters audioResolutionMapper(String format) {
        if (format.equals("All")) {
            return DRSRelinkParameters.getAudioParameters(AudioMode.HighestBR, AMAMode.NATIVE);
        } else if (format.equals("Highest")) {
            return DRSRelinkParameters.getAudioParameters(AudioMode.HighestBR, AMAMode.NATIVE);
        } else if (format.equals("Lowest")) {
            return DRSRelinkParameters.getAudioParameters(AudioMode.Compresses, AMAMode.NATIVE);
        } else {
            return audioResolutionMapperAux(format);
        }
    }

    private AudioParameters audioResolutionMapperAux(String format) {
        // The audio choice is derived from the named video resolution. A proxy VCID gets
        // compressed audio, any other known resolution gets the highest bit rate, and an unknown
        // name gives null.
        Resolution found = findVideoResolutionFromFormat(format);
        if (found != null) {
            if (GetFileMobsCmd.isProxy(found.getVCID())) {
                return DRSRelinkParameters.getAudioParameters(AudioMode.Compresses, AMAMode.NATIVE);
            } else {
                return DRSRelinkParameters.getAudioParameters(AudioMode.HighestBR, AMAMode.NATIVE);
            }
        }
        return null;
    }

    Object executeHelper() throws Exception {
        this.drsJobInfo.setSourceReference(this.mobID);
        this.drsJobInfo.setGroupID(this.jobID);

        // Either parameter may be null when the resolution name is not found; both are passed into
        // the DRConfig as they are.
        AudioParameters audioParameter = audioResolutionMapper(this.resolution);
        VideoParameters videoParameter = videoResolutionMapper(this.resolution);

        VideoFormat vformat = VideoFormat.NoSet;
        DRConfig drconfig = DRSRelinkParameters.getDRConfig(this.fps, NoMatchAction.MakeOffline, vformat,
                AllowMixedRate.No, videoParameter, audioParameter);

        this.drsJobInfo.setDRConfig(drconfig);
        int returnCode = DRS_ERROR_CODE;
        // The job must be submitted before polling; a submission failure throws here, so no
        // polling happens.
        callRelinkAux();

        // Poll the relink service until the job completes, fails or the attempts run out
        boolean result = false;
        // Up to 10 polls, each preceded by a 5000 ms sleep, allow roughly 50 seconds plus request
        // time before giving up. Sleeping first gives the service time to pick up the job.
        for (int i = 0; i < 10; i++) {
            sleepWithoutException();
            try {
                DRJobStatus status = this.drsJobInfo.getStatus(this.drsHost, this.DRS_PORT);
                if (status.isComplete()) {
                    s_logger.info("relink status is complete");
                    result = true;
                    break;
                } else {
                    String err = status.getError();
                    // A null or empty error on an incomplete status means the job is still
                    // running, so the loop continues; any non-empty error ends polling at once.
                    if (err != null && err.length() > 0) {
                        s_logger.info("relink status.getError() returns " + err);
                        throw new Exception(err);
                    }
                }
            } catch (Exception e) {
                // This catch also receives the exception thrown for a status error, logs it as a
                // status failure and rethrows it. call() then records it as the attempt's failure.
                s_logger.log(Level.SEVERE, "Failed to get status from Dynamic relink service", e);
                throw e;
            }
        }

        // Reached only when all 10 polls saw an incomplete status with no error.
        if (!result) {
            s_logger.log(Level.SEVERE, "Failed to dynmaic relink after time out");
            throw new Exception("Failed to dynmaic relink");
        }

        // The outcome is signalled only by exceptions; the return value is always null.
        return null;
    }

    /**
     * An interrupted sleep is logged at FINEST and the next poll simply runs early.
     */
    private void sleepWithoutException() {
        try {
            Thread.sleep(DRS_SLEEP_TIME);
        } catch (Exception e) {
            s_logger.log(Level.FINEST, e.getMessage(), e);
        }
    }

    private final int DRS_ERROR_CODE = 500;
    private final int DRS_SLEEP_TIME = 5000;

    private void callRelinkAux() throws Exception {
        try {
            s_logger.info("calling drsJobInfo.doRelink, drsHost=" + drsHost + ", fps=" + fps + ",mobid=" + mobID + ",jobid="
                    + jobID + ",res=" + resolution);
            // The return code is only logged. A failed submission shows up as an exception here or
            // later through the status poll.
            int returnCode = this.drsJobInfo.doRelink(this.drsHost, this.DRS_PORT);
            s_logger.info("relink returncode=" + returnCode);
        } catch (Exception e) {
            s_logger.log(Level.SEVERE, "Failed to start dynamic relink aaf", e);
            throw e;
        }
    }

    public void execute(String mobID, String jobID, String fps, String resolution) throws Exception {
        // The public entry point, using a default RetryOperation.
        executeAux(mobID, jobID, fps, resolution, new RetryOperation<Object>());
    }

    /**
     * Package-visible so a specific retry operation can be supplied. The fields must be set before
     * retryOp runs, because call() reads them.
     */
    void executeAux(String mobID, String jobID, String fps, String resolution, RetryOperation<Object> retryOp)
            throws Exception {
        this.mobID = mobID;
        this.jobID = jobID;
        this.fps = fps;
        this.resolution = resolution;
        lastException = null;

        // call() catches every Exception, so failures reach this method only through lastException
        // and not by propagation.
        retryOp.execute(this);

        // Rethrows the failure of the most recent attempt; a success after earlier failed attempts
        // leaves it null.
        if (getLastException() != null) {
            throw getLastException();
        }
    }

    /**
     * Also returns true before any run, since lastException starts as null.
     */
    public boolean success() {
        return lastException == null;
    }

    public Exception getLastException() {
        return lastException;
    }

    @Override
    public Object call() throws Exception {
        // Clearing lastException at each attempt lets a later successful attempt erase an earlier
        // failure.
        try {
            lastException = null;
            executeHelper();
        } catch (Exception e) {
            lastException = e;
        }
        return null;
    }
}
