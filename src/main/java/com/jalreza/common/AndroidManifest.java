/*
 * Collects the activity names of the app's own package into a set and checks that it holds every
 * name asked for; a failed lookup is logged and leaves the set empty.
 */
package com.jalreza.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AndroidManifest
{
	/** Whether the app's manifest declares each of the named activities. */
	public static boolean hasActivities(Context context, String... activities)
	{
		Set<String> declared = new HashSet<String>();
		try
		{
			ActivityInfo[] infos = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			// The array is null when the package declares no activities.
			for (int i = 0; infos != null && i < infos.length; i++)
			{
				declared.add(infos[i].name);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(e);
		}
		return declared.containsAll(Arrays.asList(activities));
	}
}
