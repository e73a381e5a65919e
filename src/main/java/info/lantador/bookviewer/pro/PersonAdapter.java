/*
 * Fills a list of people mixed with section headers. Each row gets either a person layout (name,
 * reading or romaji, book count, lifespan and portrait) or a header layout with a single title.
 * isEnabled tells the two apart, and it also drives getItemViewType, so a recycled view always
 * comes back with the matching layout and ViewHolder. Portraits are read from the app's assets on
 * every getView call.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PersonAdapter extends ArrayAdapter {
	private List<Person> items;
	private LayoutInflater inflater;
	private int resId;
	private Context _context;
	static class ViewHolder {
		TextView appInfoText1;
		TextView appInfoText2;
		ImageView appInfoImage;
	}
	
	public PersonAdapter(Context context, int resource, List<Person> inLists) {
		super(context, resource, inLists);
		items = inLists;
		resId = resource;
		inflater = LayoutInflater.from(context);
		_context = context;
	}
	
	@Override
	public int getViewTypeCount() {
		// There are two view types: 0 for person rows and 1 for header rows, matching
		// getItemViewType, so the list never hands a header view to a person row for reuse.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position){
		return isEnabled(position)?0:1;
	}
	
	// Entries without a person id are section headers
	@Override
	public boolean isEnabled(int position){
		return items.get(position).personid.length()>0;
	}
	
	protected void onLongClicked(View v, int position) {
	}
	
	/**
	 * Opens images/<name> from the assets and decodes it, returning null when the asset is
	 * missing; the decode can also yield null, and getView treats both cases alike by showing the
	 * default icon.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = _context.getAssets();
		InputStream istr;		
		Bitmap bitmap = null;
		try {
			istr = assetManager.open("images/" + strName);
		} catch (IOException e) {
			return null;
		}
		bitmap = BitmapFactory.decodeStream(istr);
		try {
			istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		PersonAdapter.ViewHolder holder;
		// Only a fresh view is inflated and given a holder; a recycled view already carries its
		// holder in the tag.
		if (v == null) {
			if(isEnabled(position))			
				v = inflater.inflate(resId, parent, false);
			else
				v = inflater.inflate(R.layout.person_title, parent, false);
			holder = new PersonAdapter.ViewHolder();
			holder.appInfoText1 = (TextView) v
					.findViewById(R.id.list_row_text1);
			holder.appInfoText2 = (TextView) v
					.findViewById(R.id.list_row_text2);
			holder.appInfoImage = (ImageView) v
					.findViewById(R.id.cell_image);
			v.setTag(holder);
		} else {
			holder = (PersonAdapter.ViewHolder) v.getTag();
		}
		final Person p = items.get(position);
		if (isEnabled(position)) {
			String lifespan = "";
			// The lifespan line is added only when a birthday is present; the death date is
			// printed as it is, even when empty.
			if (p.birthday.length() > 0)
				lifespan = "\n " + p.birthday + " ～ " + p.death_date;
			holder.appInfoText1.setText(p.lastname.toString() + " " + p.firstname.toString());
			// When both name parts equal their readings, the romaji is shown instead, first name
			// first. For example, with count 12, birthday 1867 and death 1916, this gives "...
			// (12)\n 1867 ～ 1916".
			if (p.lastname.compareTo(p.lastname_yomi) == 0 && p.firstname.compareTo(p.firstname_yomi) == 0) {
				holder.appInfoText2.setText(p.firstname_romaji.toString() + " " + p.lastname_romaji.toString() + " (" + String.valueOf(p.count) +")" + lifespan);
			} else {
				holder.appInfoText2.setText(p.lastname_yomi.toString() + " " + p.firstname_yomi.toString() + " (" + String.valueOf(p.count) +")" + lifespan);
			}
			
			int textColor = BookViewerActivity.isNightMode() ? Color.LTGRAY
					: Color.DKGRAY;
			holder.appInfoText1.setTextColor(textColor);
			holder.appInfoText2.setTextColor(textColor);

			Bitmap pictfile = getBitmapFromAsset(p.personid + ".jpg");
			if (pictfile == null) {
				holder.appInfoImage.setImageResource(R.drawable.personicon);
			} else {
				holder.appInfoImage
						.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.appInfoImage.setImageBitmap(pictfile);
			}
		} else {
			holder.appInfoText1.setText(p.lastname.toString());
			holder.appInfoText1.setTextColor(Color.WHITE);
			holder.appInfoText2.setText("");
			// Header rows get a gradient background; because headers and persons use separate view
			// types, this background is never reused for a person row.
			v.setBackgroundResource(R.drawable.gradient_header);
		}
		return v;
	}
}
