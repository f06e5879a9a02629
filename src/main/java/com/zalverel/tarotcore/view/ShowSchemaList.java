/*
 * A ListView of every Deck from the registry database. Each row shows the deck's description, an
 * optional 70dp thumbnail and a checkbox that mirrors whether the deck's association is enabled.
 * The adapter recycles rows and keeps a SchemaViewHolder in each row's tag. The holder also sits
 * in the tags of the checkbox, image and title, so the list can get back to the row's deck while
 * acting as click and checked-change listener. Clicking the image flips the checkbox, and
 * onCheckedChanged writes to the registry only when the new state differs from the stored one.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;

import java.util.List;

public class ShowSchemaList extends ListView implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	SchemaAdapter adapter;
	Bitmap placeholder;
	int imageSize;

	public ShowSchemaList(Context context) {
		super(context);
		initView(context);
	}

	public ShowSchemaList(Context context, AttributeSet set) {
		super(context, set);
		initView(context);
	}

	private void initView(Context c) {

		// The placeholder is an empty transparent square of the thumbnail size.
		imageSize = ViewUtils.dpToPx(c.getResources(), 70);

		placeholder = Bitmap.createBitmap(imageSize, imageSize,
				Bitmap.Config.ARGB_8888);

		// The deck list is read once, at construction, and this class never reloads it.
		List<Deck> schemas = TarotRegistry.database.getDecks();

		adapter = new SchemaAdapter(getContext(),
				AppResources.LayoutIds.schema_checkbox_item, schemas);
		setAdapter(adapter);
	}

	class SchemaViewHolder {
		
		AsyncImageView image;
		TextView titleView;
		CheckBox checkBox;
		Deck schema;
		View rowView;

		public SchemaViewHolder(View v) {
			rowView = v;
			// getView sets the same holder as the row tag again.
			rowView.setTag(this);
			
			checkBox = (CheckBox) v.findViewById(AppResources.IdRes.checkbox);
			checkBox.setTag(this);
			
			image = (AsyncImageView) v.findViewById(AppResources.IdRes.image_view);
			image.setTag(this);
			image.setOnClickListener(ShowSchemaList.this);

			if (image != null) {
				image.setCenterShadow(5);
				image.setLoadAsync(placeholder);

				// Reformat ourselves
				ViewGroup.LayoutParams params = image.getLayoutParams();
				params.width = imageSize;
				params.height = imageSize;
			}

			titleView = (TextView) v.findViewById(AppResources.IdRes.title_text);
			titleView.setTag(this);
			
			// Setup the behavior
			checkBox.setOnCheckedChangeListener(ShowSchemaList.this);
			
			rowView.setOnTouchListener(new TextAnimTouchListener(image, titleView, ShowSchemaList.this));
		}

		public void bind(Deck s) {
			schema = s;

			titleView.setText(s.description);
			
			TarotAppController.settingsManager.styleMenuText(titleView);

			int resId = schema.getDrawableResId(getResources());
			// A deck with no drawable (id 0 or less) clears and hides the thumbnail, which also
			// drops any image left from the row's previous deck.
			if (resId > 0) {
				image.loadCard(resId, imageSize, imageSize);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setImageBitmap(null);
				image.setVisibility(View.GONE);
			}

			// setChecked can fire onCheckedChanged, but schema is already updated and the handler
			// compares against the stored state, so binding never writes a setting back.
			checkBox.setChecked(TarotRegistry.isAssociationEnabled(getContext(), schema.deckId));
		}
	}

	public class SchemaAdapter extends ArrayAdapter<Deck> {
		public SchemaAdapter(Context context, int textViewResourceId,
				List<Deck> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SchemaViewHolder holder;

			try {

				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(getContext());
					convertView = inflater.inflate(
							AppResources.LayoutIds.schema_checkbox_item, parent, false);

					holder = new SchemaViewHolder(convertView);
					convertView.setTag(holder);
				} else
					holder = (SchemaViewHolder) convertView.getTag();

				Deck item = getItem(position);

				holder.bind(item);
				
			} catch (Exception ex) {
				ViewUtils.logError(this, "getView", ex);
			}

			return convertView;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		SchemaViewHolder tag = (SchemaViewHolder) buttonView.getTag();

		// Skips the write when the stored state already matches, which is true for every change
		// caused by bind.
		if (TarotRegistry.isAssociationEnabled(getContext(), tag.schema.deckId) != isChecked) {
			// Casting the context to Activity requires this list to be created with an Activity as
			// its context.
			TarotRegistry.setAssociation((Activity) getContext(), tag.schema.deckId, isChecked);
		}

	}

	@Override
	public void onClick(View v) {
		
		SchemaViewHolder tag = (SchemaViewHolder) v.getTag();
		// Flipping the checkbox triggers onCheckedChanged, which does the actual update.
		tag.checkBox.setChecked(!tag.checkBox.isChecked());
		
	}

}
