/*
 * AndroidHidEventAdapter.connect casts HidEventAdapterManager.getInstance() to this class and adds
 * itself, and disconnect removes it. getAdapters gives the base class this same list object rather
 * than a copy, so it sees every add and remove at once.
 */
package com.ixrilia.zc;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connected HID adapters in one list, changed only while holding its lock.
 */
public class AndroidHidEventAdapterManagerImpl
        extends HidEventAdapterManager
{
    private final List<IHidEventAdapter> adapters_ = new ArrayList<IHidEventAdapter>();

    @Override
    protected List<IHidEventAdapter> getAdapters()
    {
        return adapters_;
    }

    /**
     * ArrayList allows duplicates, so a second add of one adapter puts it in the list twice.
     */
    void add(final IHidEventAdapter adapter)
    {
        synchronized(adapters_)
        {
            adapters_.add(adapter);
        }
    }

    /**
     * Only the first matching entry is removed.
     */
    void remove(final IHidEventAdapter adapter)
    {
        synchronized(adapters_)
        {
            adapters_.remove(adapter);
        }
    }
}
