// Stands in for superslim's LayoutManager (not served): androidx's LinearLayoutManager does the layout.
package com.tonicartos.superslim;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LayoutManager extends LinearLayoutManager {
    public LayoutManager(Context context) {
        super(context);
    }
}
