/*
 * Remote contract for a run's metric engine: tune sampling, add or remove collectors by short
 * name, and start, pause or stop collection; every call may throw RemoteException.
 */
package com.obvelor.lisa.stats;

public interface MetricController extends java.io.Serializable
{
	/**
	 * Combined with the coordinator's unique id to name the registered service.
	 */
	public static final String TARGET_NAME = "metrics";

	public void setIntervalSize(int intervalSize) throws java.rmi.RemoteException;
	public int getIntervalSize() throws java.rmi.RemoteException;
	public void setSampleRate(int newSamp) throws java.rmi.RemoteException;
	public int getSampleRate() throws java.rmi.RemoteException;

	/**
	 * Seconds; after this a still-running collection is interrupted.
	 */
	public void setCollectTimeout(int timeoutSeconds) throws java.rmi.RemoteException;

	public MetricData getMetricData() throws java.rmi.RemoteException;
	public java.util.List<MetricStatusInfo> getMSIList() throws java.rmi.RemoteException;
	public MetricStatusInfo getMetric(String shortName) throws java.rmi.RemoteException;

	public MetricStatusInfo addCollector(MetricCollector mc) throws java.rmi.RemoteException;
	public void removeCollector(String shortName) throws java.rmi.RemoteException;
	public void modifyScaleLive(String shortName, double scale) throws java.rmi.RemoteException;

	public void startCollecting() throws java.rmi.RemoteException;
	public void pauseCollecting() throws java.rmi.RemoteException;
	public boolean isPaused() throws java.rmi.RemoteException;
	/**
	 * Unlike pause, ends the collecting thread and deregisters.
	 */
	public void stopCollecting() throws java.rmi.RemoteException;
}
