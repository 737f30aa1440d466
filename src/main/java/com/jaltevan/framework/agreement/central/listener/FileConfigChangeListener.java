/*
 * Polls one or more directories for changed files and turns each modification into a
 * ConfigChangeEvent on the Spring context. start splits the comma-separated watchDir into paths
 * and creates one FileAlterationObserver per path, each with the shared file filter and this
 * object as listener. All of them run in a single FileAlterationMonitor at the given interval.
 * onFileChange first passes the file's absolute path to SystemConfig and then publishes the event,
 * whose source is the File itself.
 */
package com.jaltevan.framework.agreement.central.listener;

import com.jaltevan.framework.agreement.central.listener.event.ConfigChangeEvent;
import com.jaltevan.framework.agreement.central.util.SystemConfig;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.util.StringUtils;

/**
 * 监听配置文件是否修改
 */
public class FileConfigChangeListener extends FileAlterationListenerAdaptor {

	private static final Logger log = LoggerFactory.getLogger(FileConfigChangeListener.class);

	private String watchDir;

	private long interval;

	private FileFilter fileFilter;
	private AtomicBoolean isStart = new AtomicBoolean(false);

	private ConfigurableApplicationContext applicationContext;

	public FileConfigChangeListener(String watchDirs, FileFilter fileFilter, long interval,
									ConfigurableApplicationContext applicationContext) {
		this.watchDir = watchDirs;
		// The constructor takes seconds and the monitor expects milliseconds, so an interval of 5
		// becomes 5000.
		this.interval = TimeUnit.SECONDS.toMillis(interval);
		this.fileFilter = fileFilter;
		this.applicationContext = applicationContext;
	}



	public void start() throws Exception {
		// A second call after a successful start does nothing, and because isStart is set only at
		// the end, a call that threw earlier can be retried.
		if (!isStart.get()) {
			// Elements are trimmed, so "conf, ext" gives "conf" and "ext". A null or empty
			// watchDir gives no paths, and the monitor then runs with no observers.
			String[] refreshPaths =  StringUtils.trimArrayElements(StringUtils.commaDelimitedListToStringArray(watchDir));
			FileAlterationObserver[] fileAlterationObservers = new FileAlterationObserver[refreshPaths.length];
			for (int i = 0; i < fileAlterationObservers.length; i++) {
				FileAlterationObserver fileAlterationObserver = new FileAlterationObserver(refreshPaths[i], fileFilter);
				fileAlterationObserver.addListener(this);
				fileAlterationObservers[i] = fileAlterationObserver;
			}
			FileAlterationMonitor monitor = new FileAlterationMonitor(interval, fileAlterationObservers);
			monitor.start();
			// The monitor polls on its own thread, so it is stopped when the context closes.
			applicationContext.addApplicationListener(event -> {
				if (event instanceof ContextClosedEvent) {
					try {
						monitor.stop();
					} catch (Exception e) {
						log.error("FileConfigChangeListener stop error:", e);
					}
				}
			});
			isStart.compareAndSet(false, true);
		}
	}


	/**
	 * Only modifications are handled, and created or deleted files fall through to the adaptor's
	 * empty methods.
	 */
	@Override
	public void onFileChange(File file) {
		log.info("配置文件 [{}] 发生更新",file.getName());
		String absolutePath = file.getAbsolutePath();
		// SystemConfig is called before the event goes out, so that call has finished before any
		// event listener runs.
		SystemConfig.getInstance().initSystemProperties(absolutePath,false);
		this.applicationContext.publishEvent(new ConfigChangeEvent(file));
	}
}
