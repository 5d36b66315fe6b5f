/*
 * Prepares shared state before the parent screen reads it: it appends a reset blank device to the
 * shared list, points whichPosition at a new slot, grows the channel count, and only then runs the
 * parent's onCreate.
 */
package net.jaldanix.iottools;

import android.os.Bundle;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_DeviceInfo;
import net.jaldanix.herculestools.hercules_iHerculesTools;

/**
 * Adds a device in an empty slot of the device list. It is the edit form of
 * hercules_DeviceSettingActivity on a blank entry in the next slot (the saved list has no gaps),
 * which starts from the first device type's defaults as a model change does. OK checks the fields
 * and saves the whole list with the new device. The device list reloads when this screen closes,
 * which drops the blank entry again.
 */
public class hercules_DeviceAddingActivity extends hercules_DeviceSettingActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		hercules_DeviceInfo info = new hercules_DeviceInfo();
		info.Reset();
		hercules_iHerculesTools.GET_DEVICE_INFO().add(info);
		// Post-increment: with 3 channels, whichPosition becomes 3 and m_nTotalChannels becomes 4.
		hercules_Common.whichPosition = hercules_Common.m_nTotalChannels++;
		m_1stDeviceModel = 1;
		// Runs after the setup above, so the parent's onCreate already sees the added entry and
		// the new position.
		super.onCreate(savedInstanceState);
	}
}
