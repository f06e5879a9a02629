/*
 * Adapts ReadingFactory to setting creation: createReading passes its arguments unchanged to the
 * settings manager's view factory.
 */
package com.zalverel.tarotcore;

import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot2.ReadingFactory;

public class ThemeOptionFactory implements ReadingFactory
	{
	@Override
	public Setting createReading(int id, Theme theme, String name, String choices, String value)
		{
		return TarotAppController.settingsManager.viewFactory.createSetting(id, theme, name, choices, value);
		}
	}
