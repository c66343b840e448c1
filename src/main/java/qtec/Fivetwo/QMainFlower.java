/*
 * Shows a scrollable catalogue of flower and plant products grouped under category headings, and
 * places a phone call when the single button is tapped. onCreate sets the layout, then initControl
 * wires the button and binds a MyAdapter to the list, and only after that does SetFlower fill the
 * adapter. That order matters: SetFlower dereferences mAdapter and would fail if it ran first.
 * Each FlowerItem carries its own heading text plus a flag, and getView shows the heading only on
 * rows whose flag is set, which turns one flat list into grouped sections.
 */
package qtec.Fivetwo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import qtec.adapter.MyArrayAdapter;

public class QMainFlower extends QBaseActivity implements View.OnClickListener
{
	/**
	 * Created in initControl and filled in SetFlower; it stays null until initControl runs.
	 */
	MyAdapter mAdapter;
	ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_main_flower);

		// Runs after setContentView because initControl looks up views in that layout, and
		// findViewById would return null before it is set.
		onInit();
	}

	private void onInit()
	{
		initControl();
		SetFlower();
	}

	private void initControl()
	{
		// Only this button gets the activity as its click listener, and onClick acts only on this
		// id.
		findViewById(R.id.btn_flower).setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.lv_list);
		// The adapter starts empty; the rows are added afterwards in SetFlower.
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_flower:
				// ACTION_CALL starts the call directly instead of opening a dialer with the number
				// filled in; the number is fixed in the string.
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0212345678"));
				// Launches the call screen as a new task rather than inside this activity's task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				break;
		}
	}

	/**
	 * Loads the 44 products in display order. The first item of each of the seven groups has
	 * bCategory true, so a heading appears above it. Grouping depends only on this order: an item
	 * inserted ahead of a group's first entry, without moving the flag to it, would appear above
	 * that group's heading. Every item repeats its group's heading text even where the heading is
	 * hidden.
	 */
	private void SetFlower()
	{
		mAdapter.add(new FlowerItem(true, "축하 화환(결혼,행사,축하)", R.drawable.ic_hwahan_01, "3단기본형축하화환", "결혼,행사,축하", "70,000원"));
		mAdapter.add(new FlowerItem(false, "축하 화환(결혼,행사,축하)", R.drawable.ic_hwahan_02, "3단고급형축하화환", "결혼,행사,축하", "100,000원"));
		mAdapter.add(new FlowerItem(false, "축하 화환(결혼,행사,축하)", R.drawable.ic_hwahan_03, "3단최고급형축하화환", "결혼,행사,축하", "130,000원"));
		mAdapter.add(new FlowerItem(false, "축하 화환(결혼,행사,축하)", R.drawable.ic_hwahan_04, "4단VIP최고급형축하화환", "결혼,행사,축하", "150,000원"));
		mAdapter.add(new FlowerItem(false, "축하 화환(결혼,행사,축하)", R.drawable.ic_hwahan_05, "5단VIP최고급형축하화환", "결혼,행사,축하", "200,000원"));
		mAdapter.add(new FlowerItem(false, "축하 화환(결혼,행사,축하)", R.drawable.ic_hwahan_06, "축하 쌀화환 10Kg", "결혼,행사,축하", "120,000원"));
		mAdapter.add(new FlowerItem(true, "근조 조화(병원,가정,장례식장)", R.drawable.ic_gnjo_01, "3단기본형근조화환", "병원,가정,장례식장", "70,000원"));
		mAdapter.add(new FlowerItem(false, "근조 조화(병원,가정,장례식장)", R.drawable.ic_gnjo_02, "3단고급형근조화환", "병원,가정,장례식장", "100,000원"));
		mAdapter.add(new FlowerItem(false, "근조 조화(병원,가정,장례식장)", R.drawable.ic_gnjo_03, "3단최고급형근조화환", "병원,가정,장례식장", "130,000원"));
		mAdapter.add(new FlowerItem(false, "근조 조화(병원,가정,장례식장)", R.drawable.ic_gnjo_04, "4단VIP최고급형근조화환", "병원,가정,장례식장", "150,000원"));
		mAdapter.add(new FlowerItem(false, "근조 조화(병원,가정,장례식장)", R.drawable.ic_gnjo_05, "5단VIP최고급형근조화환", "병원,가정,장례식장", "200,000원"));
		mAdapter.add(new FlowerItem(false, "근조 조화(병원,가정,장례식장)", R.drawable.ic_gnjo_06, "스탠드1단", "병원,가정,장례식장", "70,000원"));
		mAdapter.add(new FlowerItem(false, "근조 조화(병원,가정,장례식장)", R.drawable.ic_gnjo_07, "영정바구니", "병원,가정,장례식장", "50,000원"));
		mAdapter.add(new FlowerItem(true, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_01, "금전수", "개업,이전 축하", "50,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_02, "산세베리아", "개업,이전 축하", "50,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_03, "인삼팬다", "개업,이전 축하", "60,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_04, "홀란데시아", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_05, "행복수", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_06, "킹벤자민", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_07, "녹보수", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_08, "고무나무", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_09, "소철", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "관엽화분(개업,이전,축하)", R.drawable.ic_hwabun_10, "크로톤", "개업,이전 축하", "100,000원"));
		mAdapter.add(new FlowerItem(true, "동양난(개업,이전,축하)", R.drawable.ic_dong_nan_01, "철골소심", "개업,이전 축하", "50,000원"));
		mAdapter.add(new FlowerItem(false, "동양난(개업,이전,축하)", R.drawable.ic_dong_nan_02, "보세-겨울난", "개업,이전 축하", "50,000원"));
		mAdapter.add(new FlowerItem(false, "동양난(개업,이전,축하)", R.drawable.ic_dong_nan_03, "황용금", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "동양난(개업,이전,축하)", R.drawable.ic_dong_nan_04, "관음사계", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "동양난(개업,이전,축하)", R.drawable.ic_dong_nan_05, "금화산", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "동양난(개업,이전,축하)", R.drawable.ic_dong_nan_06, "대훈", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(true, "서양난(개업,이전,축하)", R.drawable.ic_dong_nan_not_01, "몬시디움", "개업,이전 축하", "70,000원"));
		mAdapter.add(new FlowerItem(false, "서양난(개업,이전,축하)", R.drawable.ic_dong_nan_not_02, "덴파레-겨울난", "개업,이전 축하", "70,000원"));
		mAdapter.add(new FlowerItem(false, "서양난(개업,이전,축하)", R.drawable.ic_dong_nan_not_03, "심비디움", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "서양난(개업,이전,축하)", R.drawable.ic_dong_nan_not_04, "서양난(호접난)", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(false, "서양난(개업,이전,축하)", R.drawable.ic_dong_nan_not_05, "서양난(호접난)", "개업,이전 축하", "80,000원"));
		mAdapter.add(new FlowerItem(true, "공기정화(개업,이전,축하)", R.drawable.ic_gonggi_01, "산세베리아", "개업,이전 축하", "50,000원"));
		mAdapter.add(new FlowerItem(false, "공기정화(개업,이전,축하)", R.drawable.ic_gonggi_02, "금전수", "개업,이전 축하", "50,000원"));
		mAdapter.add(new FlowerItem(false, "공기정화(개업,이전,축하)", R.drawable.ic_gonggi_03, "숯부작", "개업,이전 축하", "50,000원"));
		mAdapter.add(new FlowerItem(false, "공기정화(개업,이전,축하)", R.drawable.ic_gonggi_04, "인삼펜다", "개업,이전 축하", "60,000원"));
		mAdapter.add(new FlowerItem(false, "공기정화(개업,이전,축하)", R.drawable.ic_gonggi_05, "진백(분재)", "개업,이전 축하", "220,000원"));
		mAdapter.add(new FlowerItem(true, "분재(승진,취임,축하)", R.drawable.ic_bunjae_01, "느릅나무", "승진,취임,축하", "130,000원"));
		mAdapter.add(new FlowerItem(false, "분재(승진,취임,축하)", R.drawable.ic_bunjae_02, "해송상감청자", "승진,취임,축하", "220,000원"));
		mAdapter.add(new FlowerItem(false, "분재(승진,취임,축하)", R.drawable.ic_bunjae_03, "사어천청자", "승진,취임,축하", "220,000원"));
		mAdapter.add(new FlowerItem(false, "분재(승진,취임,축하)", R.drawable.ic_bunjae_04, "친백", "승진,취임,축하", "220,000원"));
		mAdapter.add(new FlowerItem(false, "분재(승진,취임,축하)", R.drawable.ic_bunjae_05, "풍란(도자기)", "승진,취임,축하", "220,000원"));
		// Tells the list that the backing data changed, so it redraws with the added rows.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * One list row: bCategory decides whether CategoryName is shown above it, ImageRes is a
	 * drawable resource id, and Name, Use and Price are displayed as given, with Price already
	 * formatted as text.
	 */
	class FlowerItem
	{
		boolean bCategory = false;
		String CategoryName;
		int ImageRes = 0;
		String Name;
		String Use;
		String Price;

		public FlowerItem(boolean bCategory, String CategoryName, int ImageRes, String Name, String Use, String Price)
		{
			this.bCategory = bCategory;
			this.CategoryName = CategoryName;
			this.ImageRes = ImageRes;
			this.Name = Name;
			this.Use = Use;
			this.Price = Price;
		}
	}

	/**
	 * Binds FlowerItem rows to the item_flower layout, reusing the row views that the ListView
	 * passes back for recycling.
	 */
	private static class MyAdapter extends MyArrayAdapter<FlowerItem>
	{
		public MyAdapter(Context context)
		{
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewItem vItem;

			// A new row is inflated only when the list supplies no recycled view. Its child views
			// are looked up once and stored in the tag, so later reuse skips findViewById.
			if (convertView == null)
			{
				convertView = getInflater().inflate(R.layout.item_flower, parent, false);
				vItem = new ViewItem();
				vItem.llyCategory = (LinearLayout) convertView.findViewById(R.id.lly_category);
				vItem.tvCategoryName = (TextView) convertView.findViewById(R.id.tv_category);
				vItem.ivImage = (ImageView) convertView.findViewById(R.id.iv_logo);
				vItem.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				vItem.tvUse = (TextView) convertView.findViewById(R.id.tv_use);
				vItem.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
				convertView.setTag(vItem);
			}
			else
			{
				// A recycled row still carries the ViewItem stored when it was first inflated.
				vItem = (ViewItem) convertView.getTag();

			}

			final FlowerItem item = getItem(position);

			// Both branches must set the visibility. A recycled view may have been a heading row,
			// and without GONE here a plain item would show a stale heading.
			if (item.bCategory)
			{
				vItem.llyCategory.setVisibility(View.VISIBLE);
				vItem.tvCategoryName.setText(item.CategoryName);
			}
			else
			{
				vItem.llyCategory.setVisibility(View.GONE);
			}
			// The image and texts are set on every call for the same reason, overwriting whatever
			// the recycled row showed before.
			vItem.ivImage.setImageResource(item.ImageRes);
			vItem.tvName.setText(item.Name);
			vItem.tvUse.setText(item.Use);
			vItem.tvPrice.setText(item.Price);

			return convertView;
		}

		/**
		 * Holds one row's child views and is kept as that row's tag.
		 */
		private static class ViewItem
		{
			LinearLayout llyCategory;
			TextView tvCategoryName;

			ImageView ivImage;
			TextView tvName, tvUse, tvPrice;
		}
	}
}
