/*
 * Abstract base for list dashboards: a DashboardActivity that also receives list item clicks.
 */
package com.alvifen.sihr;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
        extends com.alvifen.sihr.DashboardActivity
        implements AdapterView.OnItemClickListener {
}
