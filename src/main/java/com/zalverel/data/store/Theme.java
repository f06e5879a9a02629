/*
 * Holds one visual theme: its database row fields, a map of string overrides, its settings, and
 * the styling fields those overrides fill. loadOverrides must run before loadTheme, or every
 * override getter falls back to its default. loadTheme applies the overrides to fonts, colors,
 * sizes and icons once, then lets the registry's initializer apply defaults. Background bitmaps
 * are decoded from drawable resources. One copy is cached together with the orientation it was
 * built for, while the shared and swatch variants are built fresh on each call. The purchase and
 * price setters report whether anything changed.
 */
package com.zalverel.data.store;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Theme {
	public long themeId;
	public int themeType = 0;
	/**
	 * Cleared at the end of loadTheme.
	 */
	public boolean loading = false;
	public boolean dirty = false;
	
	public String title;
	public String subtitle;
	public String sku;
	public transient String price;
	private boolean purchased = false;
	public String fontName;
	public String normalFontName;
	public String listFontName;
	public String cardBackName = "cardback";
	public String backgroundName;
	public String backgroundCardName;
	public String resource;
	public String galaxyBackgroundName;
	public Map<String, String> overrides;
	public Map<String, Setting> settings;

	public int api;

	public Typeface defaultTypeface;
	public Typeface normalTypeface;
	public Typeface listTypeface;
	/**
	 * Cached background owned by this theme. It is recycled on an orientation change or by
	 * recycleBackground.
	 */
	public Bitmap backgroundBitmap;

	/**
	 * Resolved ids are cached; 0 means not found yet, so the lookup is retried on each call.
	 */
	private int backgroundCardResId;
	private int backgroundResId;
	
	/**
	 * Orientation that backgroundBitmap was decoded for.
	 */
	protected byte backgroundStyle;

	// 1 = bitmap, 2 = color, 3 = wallpaper
	public int backgroundType = 1;
	public int backgroundColor = 0xff000000;

	public boolean darkTheme = false;

	public boolean darkOverlay = false;
	public boolean supportDarkSpreadIcons = false;
	public String spreadIcons = null;

	public boolean showHomeLabel = true;
	public boolean capitalizeAll = false;
	public boolean useLowercase = false;
	public boolean capitalizeTitles = false;
	public String homeTitle = "home_title";
	public String homeDivider = "home_divider";

	public float lineSpaceMultiplier = 0f;

	public boolean textSpace = false;
	public boolean fadeTitle = false;

	public int medLabel = 20;
	public int medLabelLandscape = 19;

	public int sizeList1 = 24;
	public int sizeList2 = -9999999;

	public int sizeButton = 20;
	public int sizeButtonLarge = 32;
	public int sizeSchemaButton = 18;

	public int sizeHeader1 = 26;
	public int sizeHeader2 = 24;
	public int sizeHeader3 = 18;

	public int sizeNormal = 23;
	public int sizeSmall = 16;
	public int sizeSmallAction = 12;

	public int sizeSchema = 24;
	public int sizeSchemaSmall = 16;

	public int sizeKeywords = 25;
	public int sizeShareKeywords = 36;
	public int sizeHighlight = 25;

	public int sizeHomeText = 38;
	public int sizeHomeTextLandscape = 38;
	public int sizeHomeTextSmall = 38;
	public int sizeHomeTextSmallLandscape = 38;

	public int homeDayCardResId = 0;
	public int homeSpreadsResId = 0;
	public int homeEncyclopediaResId = 0;
	public int homeProfileResId = 0;
	public int homeAboutResId = 0;
	public int homeSettingsResId = 0;

	public int textColor = 0;
	public int textOverlayColor = 0;
	public int listColor = 0;
	public int homeColor = 0;
	public int listOverlayColor = 0;
	public int h1Color = 0;
	public int h1OverlayColor = 0;
	public int h2Color = 0;
	public int h2OverlayColor = 0;
	public int packageHeaderColor = 0;
	public int keywordsColor = 0;
	public int indicatorColor = 0;
	public int indicatorSelectedColor = 0;
	public int buttonColor = 0;
	public int buttonOverlayColor = 0;
	public int buttonLineColor = 0;
	public int buttonLineOverlayColor = 0;
	public int linkColor = 0;
	public int linkOverlayColor = 0;
	public int tabColor = 0;
	public int tabSelectedColor = 0;
	public int dividerColor = 0;
	public int dividerOverlayColor = 0;
	public int hintColor = 0;
  public int selectorColor = 0;
	public int cardSelectionColor = 0;
	public int itemSelectionColor = 0;

	public int borderColor = 0;
	public int alphaColor = 0xff000000;
	public int titleAlphaColor = 0xffffffff;
	public int titleOverlayColor = 0xffffffff;
	public int titlePadding = 4;

	public int listOverlayAlpha = 0;
	public int labelAlpha = 50;
	public int sectionAlpha = 180;
	public int titleAlpha = 200;

	/**
	 * Example: override "titlePadding" = "6" gives 6; no override gives value. Non-numeric text
	 * throws NumberFormatException, which propagates out of loadTheme.
	 */
	private int getIntOverride(String setting, int value) {
		String result = getOverride(setting);
		if (result != null)
			value = Integer.parseInt(result);
		return value;
	}

	private float getFloatOverride(String setting, float value) {
		String result = getOverride(setting);
		if (result != null)
			value = Float.parseFloat(result);
		return value;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so "yes" gives false.
	 */
	private boolean getBooleanOverride(String setting, boolean value) {
		String result = getOverride(setting);
		if (result != null)
			value = Boolean.parseBoolean(result);
		return value;
	}

	/**
	 * Takes the override text, not its key. "NULL" in any case gives 0. Otherwise Color.parseColor
	 * reads forms such as "#80FF0000", giving 0x80FF0000, and throws IllegalArgumentException on
	 * unknown text. A null setting keeps value.
	 */
	private int parseColorOverride(String setting, int value) {
		if (setting != null) {
			if ("NULL".equalsIgnoreCase(setting))
				value = 0;
			else
				value = Color.parseColor(setting);
		}
		return value;
	}

	/**
	 * Orientation 0, or a theme with no card background, uses backgroundName. Any other
	 * orientation uses the card background resource. A result of 0 is logged and returned.
	 */
	public int getBackgroundResId(Resources res, byte orientation) {
		int id = 0;
		if (orientation == 0 || backgroundCardName == null) {
			if (backgroundResId == 0 && backgroundName != null)
				backgroundResId = BitmapUtils.getDrawableId(res, backgroundName);
			id = backgroundResId;
		} else {
			if (backgroundCardResId == 0)
				backgroundCardResId = res.getIdentifier(TarotRegistry.packageName + ":drawable/" + backgroundCardName, null, null);
			id = backgroundCardResId;
		}
		if (id == 0)
			ViewUtils.logError(this, "getBackground", "no background backgroundCardName=" + backgroundCardName + ", backgroundName=" + backgroundName + ", style="+orientation + ", theme="+themeId);

		return id;
	}
	
	/**
	 * Example: override "homeSpreads" = "spreads_dark" looks up drawable spreads_dark, else dName.
	 * getIdentifier returns 0 when nothing matches.
	 */
	public int getResourceId(Resources res, String oName, String dName) {
		String override = getOverride(oName);
		String name = (override != null ? override : dName);
		return res.getIdentifier(TarotRegistry.packageName+":drawable/" + name, null, null);
	}

	/**
	 * Orientation 4 gives null. Orientation 2 with a galaxy background decodes a new bitmap on
	 * every call that is not cached here. Other cases return the cached backgroundBitmap, decoding
	 * it if needed. Landscape sizes (width > height) use the rotated decode.
	 */
	public Bitmap getBackgroundBitmap(Resources res, int width, int height, byte orientation) {
		Bitmap bitmap = null;
		// style 4 has no background
		if (orientation != 4) {
			if (galaxyBackgroundName != null && orientation == 2) {
				int id = res.getIdentifier(TarotRegistry.packageName + ":drawable/" + galaxyBackgroundName, null, null);
				if (id > 0) {
					if (width > height)
						bitmap = BitmapUtils.decodeRotatedRecycled(res, id, false, width, height);
					else
						bitmap = BitmapUtils.decodeSampledBitmap(res, id, width, height, null);
				}
			} else {
				/*
				 * invalidate the cached bitmap if the style has changed
				 */
				if (backgroundCardName != null && backgroundBitmap != null && backgroundStyle != orientation) {
					backgroundBitmap.recycle();
					backgroundBitmap = null;
					System.gc();
				}
				
				backgroundStyle = orientation;
				
				// Color backgrounds (type 2) decode nothing, so the returned bitmap may be null.
				if (backgroundType != 2 && backgroundBitmap == null) {
					try {
						int id = getBackgroundResId(res, orientation);
						if (id > 0) {
							if (width > height)
								 backgroundBitmap = BitmapUtils.decodeRotatedRecycled(res, id, false, width, height);
							else 
								backgroundBitmap = BitmapUtils.decodeSampledBitmap(res, id, width, height, null);
						} 
					} catch (Exception e) { 
						ViewUtils.logError(this, "getBackgroundBitmap", e);
					}
				}
				bitmap = backgroundBitmap;
			}
		}

		return bitmap;
	}

	/**
	 * Returns a new bitmap on each call, which the caller owns. A color background is filled as a
	 * width x height ARGB bitmap. An image is decoded, and if its width differs or it is taller
	 * than requested, it is center-cropped and the decoded copy recycled. Errors are logged and
	 * give null.
	 */
	public Bitmap getSharedBackgroundBitmap(Resources res, int width, int height, byte orientation) {
		Bitmap result = null;
		int id;
		
		try {
			if (backgroundType == 2) {
				result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				result.eraseColor(backgroundColor);
			} else {
				id = getBackgroundResId(res, orientation);
				if (id > 0) {
					Bitmap bitmap;

					if (width > height)
						bitmap = BitmapUtils.decodeRotatedScaled(res, id, false, width, height);
					else
						bitmap = BitmapUtils.decodeSampledBitmap(res, id, width, height, null);

					result = bitmap;
					if (bitmap.getWidth() != width || bitmap.getHeight() > height) {
						result = BitmapUtils.cropToCenter(bitmap, width, height);
						try {
							bitmap.recycle();
						} catch (Exception e) { 
							ViewUtils.logError(this, "getShareBackgroundBitmap", e);
						}
					}
				} else {
					ViewUtils.logError(this, "getSharedBackgroundBitmap", "no imageID for theme " + themeId + " -" + backgroundName);
				}
			}
		} catch (Exception e) { 
			ViewUtils.logError(this, "getShareBackgroundBitmap", e);
		}

		return result;
	}
	
	

  /**
   * Decodes the full resource. An image narrower than width is returned whole. Otherwise a width x
   * height region is cut from offset 10,10, and an image too small for that region throws, is
   * logged, and gives null.
   */
  public Bitmap getSwatchBitmap(Resources res, int width, int height, byte orientation) {
    Bitmap result = null;

    try {
      int resId = getBackgroundResId(res, orientation);
      if (resId > 0) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);

        if (bitmap.getWidth() < width) {
          result = bitmap;
        } else {
          result = Bitmap.createBitmap(bitmap, 10, 10, width, height);
        }
      }
    } catch (Exception e) {
      ViewUtils.logError(this, "getSwatchBitmap", e);
    }

    return result;
  }

  public String getString(String key, String value) {
    String override = getOverride(key);
    return (override != null ? override : value);
  }

  /**
   * Creates the map on first use. A later loadOverrides replaces the whole map, dropping entries
   * put here.
   */
  public void putOverride(String key, String value) {
    if (overrides == null)
      overrides = new HashMap<String, String>();
    overrides.put(key, value);
  }

  public Set<String> getOverrideKeys() {
    return overrides != null ? overrides.keySet() : null;
  }

  public void loadOverrides() {
    overrides = TarotRegistry.database.getThemeVariables(themeId);
  }

  public void loadSettings() {
    settings = TarotRegistry.database.getThemeSettings(this);
  }

  /**
   * Runs its body only while defaultTypeface is null. loadDefaultTypeface sets it to a non-null
   * typeface, so later calls do nothing until it is reset.
   */
  public void loadTheme(Context context) {
    if (defaultTypeface == null) {
      Resources res = context.getResources();

      darkTheme = getBooleanOverride("darkTheme", darkTheme);
      darkOverlay = getBooleanOverride("darkOverlay", darkOverlay);

			/***** fonts and typefaces *****/
			loadDefaultTypeface(context);
			normalFontName = getOverride("normalFont");
			listFontName = getOverride("listFont");
      loadNormalTypeface(context);
      loadListTypeface(context);

      /***** explicit themes *****/
      String val;
      val = getOverride("cardback");
      // An empty override keeps the existing card back name.
      if (!ViewUtils.isEmpty(val))
        cardBackName = val;
      // Fields read with a literal default, such as themeType, listOverlayAlpha, capitalizeAll and
      // showHomeLabel, take that literal when no override exists, not their current value.
      themeType = getIntOverride("themeType", 0);
      backgroundCardName = getOverride("cardBackground");
      homeTitle = getString("homeTitle", homeTitle);
      galaxyBackgroundName = getString("galaxyBackground", null);

      /***** colors *****/
      backgroundColor = parseColorOverride(getOverride("backgroundColor"), backgroundColor);
      textColor = parseColorOverride(getOverride("textColor"), textColor);
      textOverlayColor = parseColorOverride(getOverride("textOverlayColor"), textOverlayColor);
      listColor = parseColorOverride(getOverride("listColor"), listColor);
      homeColor = parseColorOverride(getOverride("homeColor"), homeColor);
      listOverlayColor = parseColorOverride(getOverride("listOverlayColor"), listOverlayColor);
      h1Color = parseColorOverride(getOverride("h1Color"), h1Color);
      h1OverlayColor = parseColorOverride(getOverride("h1OverlayColor"), h1OverlayColor);
      h2Color = parseColorOverride(getOverride("h2Color"), h2Color);
      h2OverlayColor = parseColorOverride(getOverride("h2OverlayColor"), h2OverlayColor);
      packageHeaderColor = parseColorOverride(getOverride("packageHeaderColor"), packageHeaderColor);
      keywordsColor = parseColorOverride(getOverride("keywordsColor"), keywordsColor);
      indicatorColor = parseColorOverride(getOverride("indicatorColor"), indicatorColor);
      indicatorSelectedColor = parseColorOverride(getOverride("indicatorSelectedColor"), indicatorSelectedColor);
      buttonColor = parseColorOverride(getOverride("buttonColor"), buttonColor);
      buttonOverlayColor = parseColorOverride(getOverride("buttonOverlayColor"), buttonOverlayColor);
      buttonLineColor = parseColorOverride(getOverride("buttonLineColor"), buttonLineColor);
      buttonLineOverlayColor = parseColorOverride(getOverride("buttonLineOverlayColor"), buttonLineOverlayColor);		
      linkColor = parseColorOverride(getOverride("linkColor"), linkColor);
      linkOverlayColor = parseColorOverride(getOverride("linkOverlayColor"), linkOverlayColor);
      tabColor = parseColorOverride(getOverride("tabColor"), tabColor);
      tabSelectedColor = parseColorOverride(getOverride("tabSelectedColor"), tabSelectedColor);
      dividerColor = parseColorOverride(getOverride("dividerColor"), dividerColor);
      dividerOverlayColor = parseColorOverride(getOverride("dividerOverlayColor"), dividerOverlayColor);
      hintColor = parseColorOverride(getOverride("hintColor"), hintColor);
      selectorColor = parseColorOverride(getOverride("selectorColor"), selectorColor);
      cardSelectionColor = parseColorOverride(getOverride("cardSelectionColor"), cardSelectionColor);
      itemSelectionColor = parseColorOverride(getOverride("itemSelectionColor"), itemSelectionColor);
      borderColor = parseColorOverride(getOverride("borderColor"), borderColor);
      alphaColor = parseColorOverride(getOverride("alphaColor"), alphaColor);
      titleAlphaColor = parseColorOverride(getOverride("titleAlphaColor"), titleAlphaColor);
      titlePadding = getIntOverride("titlePadding", titlePadding);

      /***** alpha values *****/
      listOverlayAlpha = getIntOverride("listOverlayAlpha", 0);			
			labelAlpha = getIntOverride("labelAlpha", labelAlpha);
      sectionAlpha = getIntOverride("sectionAlpha", sectionAlpha);
      titleAlpha = getIntOverride("titleAlpha", titleAlpha);

      /***** text sizes *****/
      lineSpaceMultiplier = getFloatOverride("lineSpaceMultiplier", lineSpaceMultiplier);
      medLabel = getIntOverride("medLabel", medLabel);
      medLabelLandscape = getIntOverride("medLabelLandscape", medLabelLandscape);
      sizeList1 = getIntOverride("sizeList1", sizeList1);
      sizeList2 = getIntOverride("sizeList2", sizeList2);

      sizeHeader1 = getIntOverride("sizeHeader1", sizeHeader1);
      sizeHeader2 = getIntOverride("sizeHeader2", sizeHeader2);
      sizeHeader3 = getIntOverride("sizeHeader3", sizeHeader3);

      sizeButton = getIntOverride("sizeButton", sizeButton);
      sizeButtonLarge = getIntOverride("sizeButtonLarge", sizeButtonLarge);
      sizeSchemaButton = getIntOverride("sizeSchemaButton", sizeSchemaButton);

      sizeSmall = getIntOverride("sizeSmall", sizeSmall);
      sizeSmallAction = getIntOverride("sizeSmallAction", sizeSmallAction);
      sizeSchema = getIntOverride("sizeSchema", sizeSchema);
      sizeSchemaSmall = getIntOverride("sizeSchemaSmall", sizeSchemaSmall);
      sizeNormal = getIntOverride("sizeNormal", sizeNormal);
      sizeKeywords = getIntOverride("sizeKeywords", sizeKeywords);	
      sizeShareKeywords = getIntOverride("sizeShareKeywords", sizeShareKeywords);
      sizeHighlight = getIntOverride("sizeHighlight", sizeHighlight);

      sizeHomeText = getIntOverride("sizeHomeText", sizeHomeText);
      sizeHomeTextLandscape = getIntOverride("sizeHomeTextLandscape", sizeHomeTextLandscape);
      sizeHomeTextSmall = getIntOverride("sizeHomeTextSmall", sizeHomeTextSmall);
      sizeHomeTextSmallLandscape = getIntOverride("sizeHomeTextSmallLandscape", sizeHomeTextSmallLandscape);

      /***** ui icons *****/
      homeDayCardResId = getResourceId(res, "homeDayCard", "home_daycard");
      homeSpreadsResId = getResourceId(res, "homeSpreads", "home_spreads");
      homeEncyclopediaResId = getResourceId(res, "homeEncyclopedia", "home_encyclopedia");
      homeProfileResId = getResourceId(res, "homeProfile", "home_profile");
      homeAboutResId = getResourceId(res, "homeAbout", "home_about");
      homeSettingsResId = getResourceId(res, "homeSettings", "home_settings");
      homeDivider = getString("homeDivider", homeDivider);
      
			/***** misc settings *****/
			useLowercase = getBooleanOverride("useLowercase", useLowercase);
			capitalizeAll = getBooleanOverride("capitalizeAll", false);
			capitalizeTitles = getBooleanOverride("capitalizeTitles", false);
			showHomeLabel = getBooleanOverride("showHomeLabel", true);
			
      supportDarkSpreadIcons = getBooleanOverride("supportDarkSpreadIcons", supportDarkSpreadIcons);
      spreadIcons = getString("spreadIcons", spreadIcons);

      val = getOverride("textSpace");
      if (val != null)
        textSpace = Boolean.parseBoolean(val);

      val = getOverride("fadeTitle");
      if (val != null)
        fadeTitle = Boolean.parseBoolean(val);

			// Runs last so the initializer sees the values already set from overrides.
			TarotRegistry.themeInitializer.applyDefaults(context, this);
      loading = false;
    }
  }

  
  /**
   * A null fontName gives Typeface.DEFAULT and "android" gives SERIF. Any other name loads the
   * asset fontName + ".ttf", for example "fancy" gives "fancy.ttf".
   */
  public Typeface loadDefaultTypeface(Context context) {
		if (defaultTypeface == null) {
			if (fontName == null)
	  		defaultTypeface = Typeface.DEFAULT;
	 		else if ("android".equalsIgnoreCase(fontName)) 
	  		defaultTypeface = Typeface.SERIF;
	  	else 
				defaultTypeface = Typeface.createFromAsset(context.getAssets(), fontName + ".ttf");
  	}
  	return defaultTypeface;
  }
  
  public Typeface loadNormalTypeface(Context context) {
		if (normalTypeface == null) {
			if (normalFontName != null) 
		  	normalTypeface = Typeface.createFromAsset(context.getAssets(), normalFontName + ".ttf");
			else 
				normalTypeface = Typeface.SERIF;
		} 
		return normalTypeface;
	}

	/**
	 * Without a list font, the list typeface reuses the normal typeface, which itself falls back
	 * to SERIF.
	 */
	public Typeface loadListTypeface(Context context) {
		if (listTypeface == null) {
			if (listFontName != null) 
		  	listTypeface = Typeface.createFromAsset(context.getAssets(), listFontName + ".ttf");
			else 
				listTypeface = loadNormalTypeface(context);
		} 
		return defaultTypeface;
	}

	/**
	 * Matching ignores case; an unrecognised string leaves backgroundType unchanged.
	 */
	public void setBackgroundType(String type) {
		if ("bitmap".equalsIgnoreCase(type))
			backgroundType = 1;
		else if ("color".equalsIgnoreCase(type))
			backgroundType = 2;
		else if ("wallpaper".equalsIgnoreCase(type))
			backgroundType = 3;
  }

  /**
   * The next getBackgroundBitmap call decodes the background again.
   */
  public void recycleBackground() {
  	if (backgroundBitmap != null) {
  		backgroundBitmap.recycle();
  		backgroundBitmap = null;
  		System.gc();
  	}
  }
  
	public String getOverride(String key) {
		if (overrides != null) 
			return overrides.get(key);
		else return null;
	}
	
  public Collection<Setting> getSettings() {
  	return settings != null ? settings.values() : null;
  }

  public Setting getSetting(String key) {
  	return settings != null ? settings.get(key) : null;
  }
  
	public void putSetting(String key, Setting setting) {
	  if (settings == null)
	    settings = new HashMap<String, Setting>();
	  settings.put(key, setting);
	}
	
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	
	public boolean isUnlocked() {
		return isPurchased();
	}
	
	public boolean isPurchased() {
		return purchased;
	}

	/**
	 * Returns true only when the flag actually flips, so callers can skip work when nothing
	 * changed.
	 */
	public boolean setPurchasedIfChanged(boolean purchased) {
		boolean result = false;
		
		if (this.purchased != purchased) {
			this.purchased = purchased;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * A null price is ignored. Returns true only when the stored text changed.
	 */
	public boolean setPrice(String price) {
		boolean result = false;
		if (price != null && !price.equals(this.price)) {
			this.price = price;
			result = true;
		}
		return result;
	}

}
