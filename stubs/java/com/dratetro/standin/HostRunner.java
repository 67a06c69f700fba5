// Stand-in for the host service that loads the job engines: creates the engine named on the
// command line, sets the job parameters from a properties file, starts the job and polls it; Ctrl-C cancels it (Stop).
package com.dratetro.standin;

import com.dratetro.dms.providerlib.IDMSProviderEngine;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class HostRunner
{
	/** Held while a Ctrl-C's Stop() runs, which returns when the job's cancel has cleaned up. */
	private static final Object STOPPING = new Object();

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: HostRunner <engine class> <job parameter file>");
			System.exit(2);
		}
		Properties params = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8))
		{
			params.load(r);
		}
		// The engines' own log goes to job.log in the working folder, as the host keeps it apart.
		Logger root = Logger.getLogger("");
		for (Handler h : root.getHandlers())
			root.removeHandler(h);
		FileHandler log = new FileHandler("job.log", true);
		log.setFormatter(new SimpleFormatter());
		root.addHandler(log);
		final IDMSProviderEngine engine = (IDMSProviderEngine) Class.forName(args[0]).newInstance();
		// Ctrl-C (SIGINT) calls Stop() as the host does, and the job is polled to its end. sun.misc.Signal is reached
		// by reflection, since the build's API level 8 does not export it.
		Class<?> signal = Class.forName("sun.misc.Signal"), handler = Class.forName("sun.misc.SignalHandler");
		Object onInterrupt = Proxy.newProxyInstance(handler.getClassLoader(), new Class<?>[] { handler }, (proxy, method, a) -> {
			if (method.getName().equals("handle"))
				synchronized (STOPPING)
				{
					engine.Stop();
				}
			return null;
		});
		signal.getMethod("handle", signal, handler).invoke(null, signal.getConstructor(String.class).newInstance("INT"), onInterrupt);
		System.exit(run(engine, params));
	}

	/** Runs one job to its end and returns the exit code: 0 for the states 2 and -2, else 1. */
	public static int run(IDMSProviderEngine engine, Properties params) throws InterruptedException
	{
		for (String key : params.stringPropertyNames())
			engine.SetParam(key, params.getProperty(key));
		int started = engine.Start();
		if (started != 0)
		{
			int error = engine.GetLastError();
			System.out.println("Start returned " + started);
			System.out.println("Last error: " + error + " " + engine.GetErrorString(error));
			return 1;
		}
		int state;
		while ((state = engine.GetState()) == 0 || state == 1)
		{
			System.out.println("State " + state + ", " + engine.GetPercentCompleted() + "%");
			Thread.sleep(1000);
		}
		synchronized (STOPPING)
		{
			// a cancelled job is reported once its Stop() has returned
		}
		int error = engine.GetLastError();
		System.out.println("State " + state + ", " + engine.GetPercentCompleted() + "%");
		System.out.println("Result: " + engine.GetParam("Result"));
		System.out.println("Last error: " + error + " " + engine.GetErrorString(error));
		return state == 2 || state == -2 ? 0 : 1;
	}
}
