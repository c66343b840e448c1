package qtec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

public class MyArrayAdapter<T> extends ArrayAdapter<T> {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public MyArrayAdapter(Context context) {

        // Resource id 0 gives the base class no row layout, so rows must come from an overridden
        // getView, for example through getInflater().
        super(context, 0);

        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

    }

    @Override
    public Context getContext() {
        return mContext;
    }

    public LayoutInflater getInflater(){
        return mLayoutInflater;
    }
}
