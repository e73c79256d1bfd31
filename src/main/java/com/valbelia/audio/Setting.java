package com.valbelia.audio;

/*
 * The time setting to stop the recording
 */
public class Setting
{
	/**
	 * Times are in milliseconds; the threshold is compared with absVolume.
	 */
	public static int VolumeThreshold = 500;
	public static int MaxStartingTime = 5300;
	public static int MaxRecordTime = 12000;
	public static int MaxWaitingTime = 500;
	public static int MaxRecordLength = 10000;
}
