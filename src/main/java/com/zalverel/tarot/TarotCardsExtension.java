/*
 * Supplies the tarot flavour's views and one extra "cardback" setting on top of
 * AbstractViewFactory. A single CardBackTheme held in cardBackSource is shared by the paths that
 * resolve setting values, look up sections, build setting rows and list setting names, so they all
 * see the same card-back source. The base factory is asked first in getSection and createItemView,
 * and the "cardback" case runs only when the base returns null. The artist and credits screens are
 * built by fixed sequences of calls on ArtistPanel and CreditsLayout.
 */
package com.zalverel.tarot;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AbstractViewFactory;
import com.zalverel.tarotcore.CardBackTheme;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.ThemeOption;
import com.zalverel.tarotcore.activity.ArtistActivity;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.view.ActivityAware;
import com.zalverel.tarotcore.view.ArtistPanel;
import com.zalverel.tarotcore.view.CardLayout;
import com.zalverel.tarotcore.view.CreditsLayout;
import com.zalverel.tarotcore.view.LabelledItem;
import com.zalverel.tarotcore.view.SelectorStripView;

import java.util.List;

public class TarotCardsExtension extends AbstractViewFactory {

    /**
     * Created once in the constructor and shared by getSettingValue, getSection and
     * createItemView, so the section lookup and the setting row bind to the same object.
     */
    public CardBackTheme cardBackSource;

    public TarotCardsExtension() {
        super();
        cardBackSource = new CardBackTheme();
    }

    @Override
    public int getSettingValue(Context context, Theme theme, String settingName, int valuesRefId) {
        return cardBackSource.resolveCardBackResId(context, theme, settingName);
    }

    @Override
    public ThemeOption getSection(String type) {
        // The base factory wins, and the "cardback" fallback applies only when the base has
        // nothing for this type; calling equals on the literal also copes with a null type, which
        // simply returns null.
        ThemeOption section = super.getSection(type);
        if (section == null) {
            if ("cardback".equals(type)) {
                section = cardBackSource;
            }
        }
        return section;
    }

    @Override
    public ActivityAware createArtistView(final ArtistActivity oActivity, int nArtistIndex) {
        Resources res = oActivity.getResources();
        ActivityAware oView = null;
        // A 5 dp border in pixels, used for both border arguments of each artist image.
        int nBorder = ViewUtils.dpToPx(res, 5);
        // nArtistIndex must be a valid index into the titles list, or List.get throws, and that
        // element is a LabelledItem.
        LabelledItem artistTitle = TarotAppController.defaultStateListener.getArtists().get(nArtistIndex);
        // The key is unboxed to int and then narrowed to byte, so only its low eight bits pick the
        // case; for example, a key of 256 narrows to 0 and would build the first panel.
        byte artistItem = (byte) (int) artistTitle.key;
        // Keys 0, 1 and 2 each build an ArtistPanel from their own drawable and string resources;
        // any other key leaves oView null.
        switch (artistItem) {
            case 0:
                // The panel is given the list index, not the key, as its position; the following
                // calls run in a fixed order of image, captions, spacer, link and spacer.
                oView = new ArtistPanel(oActivity);
                ((ArtistPanel) oView).setPosition(nArtistIndex);

                ((ArtistPanel) oView).addImageButton(R.drawable.tarot_01, 113, 196, nBorder, nBorder, null);
                ((ArtistPanel) oView).addCaption(res.getString(R.string.artist_section_1_a), Gravity.LEFT);
                ((ArtistPanel) oView).addCaption(res.getString(R.string.artist_section_1_b), Gravity.LEFT);
                ((ArtistPanel) oView).addSpacer(10);
                ((ArtistPanel) oView).addLink("Wikipedia", res.getString(R.string.artist_section_1_wiki));
                ((ArtistPanel) oView).addSpacer(10);

                break;
            case 1:

                // Same sequence as case 0, but with a 150 by 150 image and three captions.
                oView = new ArtistPanel(oActivity);
                ((ArtistPanel) oView).setPosition(nArtistIndex);

                ((ArtistPanel) oView).addImageButton(R.drawable.artist_waite, 150, 150, nBorder, nBorder, null);
                ((ArtistPanel) oView).addCaption(res.getString(R.string.artist_section_2), Gravity.LEFT);
                ((ArtistPanel) oView).addCaption(res.getString(R.string.artist_section_2_a), Gravity.LEFT);
                ((ArtistPanel) oView).addCaption(res.getString(R.string.artist_section_2_b), Gravity.LEFT);
                ((ArtistPanel) oView).addSpacer(10);
                ((ArtistPanel) oView).addLink("Wikipedia", res.getString(R.string.artist_section_2_wiki));
                ((ArtistPanel) oView).addSpacer(10);
                break;
            case 2:

                // Same sequence again, with a 150 by 150 image and a single caption.
                oView = new ArtistPanel(oActivity);
                ((ArtistPanel) oView).setPosition(nArtistIndex);

                ((ArtistPanel) oView).addImageButton(R.drawable.artist_smith, 150, 150, nBorder, nBorder, null);
                ((ArtistPanel) oView).addCaption(res.getString(R.string.artist_section_3), Gravity.LEFT);
                ((ArtistPanel) oView).addSpacer(10);
                ((ArtistPanel) oView).addLink("Wikipedia", res.getString(R.string.artist_section_3_wiki));
                ((ArtistPanel) oView).addSpacer(10);

                break;

        }
        // Callers get null for any key outside 0 to 2.
        return oView;
    }

    @Override
    public ActivityAware createDefaultView(final BaseActivity activity) {

        CreditsLayout oLayout = new CreditsLayout(activity);

        oLayout.addLogo();

        oLayout.addCopyright();

        oLayout.addSubheading("Sources & Credits", Gravity.LEFT);

        // The fourth argument is the phrase inside the text that takes the click handler; activity
        // is final so the anonymous listener can capture it and pass it to TarotAppController.
        oLayout.addLinkText("The Galaxy Tarot card interpretations and keywords were written by Morgan Avery.", Gravity.LEFT, "Morgan Avery", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TarotAppController.openFacebookPage(activity);
            }
        });

        // Takes a single link phrase and target, while addLinks below takes parallel arrays for
        // several phrases in one text.
        oLayout.addLinkSection(activity, "The card imagery used in Galaxy Tarot is derived from the classic 1909 Tarot deck.", Gravity.LEFT, "Tarot deck", "http://en.wikipedia.org/wiki/Rider_waite");

        // Names and targets are kept in the same order, so the first phrase goes with the first
        // url and the second with the second.
        String[] waitname = {"A.E. Waite's", "The Pictorial Key to the Tarot"};
        String[] waiturl = {"http://en.m.wikipedia.org/wiki/Arthur_Edward_Waite", "http://en.m.wikipedia.org/wiki/Pictorial_Key_to_the_Tarot"};
        oLayout.addLinks(activity, "A.E. Waite's optional text comes from his book The Pictorial Key to the Tarot (1910).", Gravity.LEFT, waitname, waiturl);

        String[] ichingname = {"Book of Changes", "Dr. James Legge"};
        String[] ichingurl = {"http://en.wikipedia.org/wiki/I_Ching", "http://en.wikipedia.org/wiki/James_Legge"};
        oLayout.addLinks(activity, "I-Ching text comes from a translation of the Book of Changes written by Dr. James Legge (1882).", Gravity.LEFT, ichingname, ichingurl);

        oLayout.addSubheading("Crystal Image Attributions", Gravity.LEFT);

        // crystalnames and urls both hold 40 entries in matching order; adding, removing or
        // reordering one without the other would pair names with the wrong targets.
        String[] crystalnames = {"Agate", "Amber", "Amethyst", "Ametrine", "Aventurine", "Beryl", "Bloodstone", "Carnelian", "Chalcedony", "Chrysocolla", "Citrine", "Diamond", "Emerald", "Fluorite", "Hematite", "Herkimer Diamond", "Howlite", "Iolite", "Jade", "Jet", "Kunzite", "Kyanite", "Lapis Lazuli", "Lepidolite", "Magnetite", "Malachite", "Moldavite", "Onyx", "Opal", "Peridot", "Rhodonite", "Rose Quartz", "Ruby", "Sapphire", "Sodalite", "Staurolite", "Sugilite", "Sunstone", "Tektite", "Unakite"};
        String[] urls = {
                "http://en.wikipedia.org/wiki/File:5agat,_Brazylia.jpg",
                "http://en.wikipedia.org/wiki/File:Amber_hg.jpg",
                "http://en.wikipedia.org/wiki/File:Amethyst._Magaliesburg,_South_Africa.jpg",
                "http://en.wikipedia.org/wiki/File:Ametrin_from_Bolivia.jpg",
                "http://en.wikipedia.org/wiki/File:Aventurine.jpg",
                "http://en.wikipedia.org/wiki/File:Beryl-tu03b.jpg",
                "http://en.wikipedia.org/wiki/File:Quarz_-_Heliotrop_(Blutjaspis).JPG",
                "http://en.wikipedia.org/wiki/File:Carnelian_sard_(mineral_specimen).jpg",
                "http://en.wikipedia.org/wiki/File:Chalcedony_geode.JPG",
                "http://en.wikipedia.org/wiki/File:Chryzokola,_gryf_26.jpg",
                "http://en.wikipedia.org/wiki/File:Citrin_cut.jpg",
                "http://en.wikipedia.org/wiki/File:Apollo_synthetic_diamond.jpg",
                "http://en.wikipedia.org/wiki/File:Beryl-130023.jpg",
                "http://en.wikipedia.org/wiki/File:Fluorite-Orthoclase-tmu36a.jpg",
                "http://en.wikipedia.org/wiki/File:Hematite.jpg",
                "http://commons.wikimedia.org/wiki/File:Calcite-Quartz-d06-64a.jpg",
                "http://en.wikipedia.org/wiki/File:Howlite-122859.jpg",
                "http://en.wikipedia.org/wiki/File:Cordierite-290011.jpg",
                "http://en.wikipedia.org/wiki/File:Jade_Boulder.001_-_Natural_History_Museum_of_London.JPG",
                "http://en.wikipedia.org/wiki/File:Jetsample.jpg",
                "http://en.wikipedia.org/wiki/File:Spodumene-usa59abg.jpg",
                "http://en.wikipedia.org/wiki/File:Kyanite_crystals.jpg",
                "http://en.wikipedia.org/wiki/File:Lapis_Lazulis.jpg",
                "http://en.wikipedia.org/wiki/File:Elbaite-Lepidolite-Albite-214766.jpg",
                "http://en.wikipedia.org/wiki/File:Beryl-Magnesite-165810.jpg",
                "http://en.wikipedia.org/wiki/File:9135_-_Milano_-_Museo_storia_naturale_-_Malachite_-_Foto_Giovanni_Dall%27Orto_22-Apr-2007.jpg",
                "http://en.wikipedia.org/wiki/File:Moldavite_Besednice.jpg",
                "http://en.wikipedia.org/wiki/Onyx#mediaviewer/File:Agate_banded_750pix.jpg",
                "http://en.wikipedia.org/wiki/File:Opal_from_Yowah,_Queensland,_Australia.jpg",
                "http://en.wikipedia.org/wiki/File:Forsterite-117883.jpg",
                "http://en.wikipedia.org/wiki/File:Axinite-(Mn)-Rhodonite-76624.jpg",
                "http://en.wikipedia.org/wiki/File:QuartzoroseoEZ.jpeg",
                "http://en.wikipedia.org/wiki/File:Corundum-140544.jpg",
                "http://en.wikipedia.org/wiki/File:Corundum-188152.jpg",
                "http://en.wikipedia.org/wiki/File:2010_-_sodalite.jpg",
                "http://en.wikipedia.org/wiki/File:Staurolite-37002.jpg",
                "http://en.wikipedia.org/wiki/File:Sugilite-117968.jpg",
                "http://en.wikipedia.org/wiki/File:Oligoclase-Sunstone_from_India2.jpg",
                "http://en.wikipedia.org/wiki/File:Tektite_with_bubble_cavity.jpg",
                "http://en.wikipedia.org/wiki/File:Jaspis_1unakit.jpg"};

        // The activity is passed along with the two parallel arrays.
        oLayout.addLinkList(activity, crystalnames, urls);

        oLayout.addOpenSource();

        return oLayout;
    }

    @Override
    public CardLayout createItemView(Context context, Setting item, boolean allow3d) {
        // As in getSection, the base factory is asked first, and a SelectorStripView is built only
        // for the "cardback" setting when the base returned null; any other unknown name yields
        // null.
        CardLayout view = super.createItemView(context, item, allow3d);
        if (view == null) {
            if ("cardback".equals(item.name)) {
                view = new SelectorStripView(context);
                ((SelectorStripView) view).bind(cardBackSource, item, allow3d);
            }
        }
        return view;
    }

    @Override
    public List<String> getNames() {
        // Appends to the list returned by the base class, so that list must be modifiable, or add
        // throws UnsupportedOperationException.
        List<String> supers = super.getNames();
        supers.add("cardback");
        return supers;
    }

}
