/*
 * Flattens a list of sections into one adapter list, in which each section is a header row
 * followed by its item rows, and maps flat positions back to a section and an index for
 * subclasses. Subclasses supply counts, items, ids and views per section, and the final adapter
 * methods translate positions through getSectionForPosition and getPositionInSection. The section
 * count, per-section item counts and both position maps are cached lazily. They are cleared only
 * by notifyDataSetChanged or notifyDataSetInvalidated, so one of those must be called after any
 * change to the underlying data.
 */
package com.neusoft.snap.views;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// The overall adapter
public abstract class PinnedSectionAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {

    /**
     * Static, so shared by every instance; header rows report this value plus
     * getItemViewTypeCount.
     */
    private static int sectionViewType = 0;
    private static int defaultItemViewType = 0;

    /**
     * Caches flat position to section index, filled on the first successful lookup of each
     * position.
     */
    private SparseArray<Integer> positionToSection = new SparseArray<Integer>();
    /**
     * Caches flat position to index within its section; header positions are stored as -1.
     */
    private SparseArray<Integer> positionToItemIndex = new SparseArray<Integer>();
    /**
     * Caches getItemCountInSection per section, so the subclass counts each section once between
     * notifications.
     */
    private SparseArray<Integer> sectionItemCounts = new SparseArray<Integer>();

    // Cached counts; -1 means not computed yet.
    private int cachedItemCount = -1;
    private int cachedSectionCount = -1;

    /**
     * Drops every cache before notifying observers, so the next getCount and position lookups
     * recompute from the subclass.
     */
    @Override
    public void notifyDataSetChanged() {
        this.positionToSection.clear();
        this.positionToItemIndex.clear();
        this.sectionItemCounts.clear();
        cachedItemCount = -1;
        cachedSectionCount = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        this.positionToSection.clear();
        this.positionToItemIndex.clear();
        this.sectionItemCounts.clear();
        cachedItemCount = -1;
        cachedSectionCount = -1;
        super.notifyDataSetInvalidated();
    }

    /**
     * The total item count is the sum of
     * [sectionCount] + [total count in each section].
     */
    @Override
    public final int getCount() {
        if(cachedItemCount >= 0) {
            return cachedItemCount;
        }
        final int sectionCount = getSectionCount();
        int adapterCount = 0;
        // Example: sections holding 2 and 3 items give (2+1)+(3+1) = 7 rows.
        for(int i = 0; i < sectionCount; i++)
            adapterCount += getSectionItemCount(i) + 1; // plus one for the header

        cachedItemCount = adapterCount;
        return adapterCount;
    }

    @Override
    public final Object getItem(int position) {
        // A header position yields -1 from getPositionInSection, so getItemInSection receives -1
        // for a header row.
        int sectionForPostion = getSectionForPosition(position);
        int positionForSection = getPositionInSection(position);
        return getItemInSection(sectionForPostion,positionForSection);
    }

    @Override
    public final long getItemId(int position) {
        return getItemIdInSection(getSectionForPosition(position), getPositionInSection(position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Both branches resolve the section with the same scan; header rows never reach
        // getItemView.
        return isSectionHeader(position) ?
                getSectionView(getSectionForPosition(position), convertView, parent):
                getItemView(
                        getSectionForPosition(position), getPositionInSection(position),
                        convertView, parent);
    }

    @Override
    public final int getItemViewType(int position) {
        // Items use types 0 to getItemViewTypeCount-1 and headers are shifted past them; with the
        // defaults items are type 0 and headers type 1, matching getViewTypeCount of 2.
        return isSectionHeader(position) ?
                getItemViewTypeCount() + getSectionViewType(getSectionForPosition(position)) :
                getItemTypeInSection(getSectionForPosition(position), getPositionInSection(position));
    }

    @Override
    public final int getViewTypeCount() {
        return getSectionViewTypeCount() + getItemViewTypeCount();
    }

    /**
     * @param position the normal adapter position
     * @return the index of the section containing the position, or 0 if none does
     */
    @Override
    public final int getSectionForPosition(int position) {
        Integer sectionPosition = positionToSection.get(position);
        if(sectionPosition == null) {
            int sectionCount = getSectionCount();
            int lastChange = 0;
            for(int i = 0; i < sectionCount; i++) {
                int size = getSectionItemCount(i)+1;
                // Each section spans size rows starting at lastChange; with sections of 2 and 3
                // items, position 4 falls in [3,7) and maps to section 1.
                if(position >= lastChange && position < (lastChange + size)) {
                    positionToSection.put(position, i);
                    return i;
                }
                lastChange += size;
            }
            // A position past the last row is not cached and falls back to section 0.
            return 0;
        } else {
            return sectionPosition;
        }
    }


    /**
     * @param position the normal adapter position
     * @return position within the section, with headers subtracted
     */
    public int getPositionInSection(int position) {
        Integer sectionIndex = positionToItemIndex.get(position);
        if(sectionIndex == null) {
            int count = 0;
            int sectionCount = getSectionCount();
            int lastChange = 0;
            for(int i = 0; i < sectionCount; i++) {
                int size = getSectionItemCount(i)+1;
                if(position >= lastChange && position < (lastChange + size)) {
                    // The extra minus one skips the header: in the example, position 4 gives 4-3-1
                    // = 0 and the header at 3 gives -1.
                    count = position - lastChange - 1;
                    positionToItemIndex.put(position, count);
                    break;
                }
                lastChange += size;
            }
            // An out-of-range position leaves count at 0 and is not cached.
            return count;
        } else {
            return sectionIndex;
        }
    }

    /**
     * Will match a position to the section header.
     */
    @Override
    public final boolean isSectionHeader(int position) {
        // Not cached; each call walks the sections from the start and stops once the position has
        // been passed.
        boolean isSectionHeader = false;
        int sectionCount = getSectionCount();
        int lastChange = 0;
        for(int i = 0; i < sectionCount; i++) {
            if(position == lastChange) {
                isSectionHeader = true;
                break;
            } else if(position < lastChange) {
                break;
            } else {
                lastChange += getSectionItemCount(i) + 1;
            }
        }
        return isSectionHeader;
    }

    // Methods to override
    // ==================================================================

    @Override
    public abstract View getSectionView(int section, View convertView, ViewGroup parent);

    /**
     * Override for more than one item type; the values returned must lie in 0 to
     * getItemViewTypeCount-1.
     */
    public int getItemTypeInSection(int section, int position) {
        return defaultItemViewType;
    }

    // Sections come after the item types in numbering.
    public int getSectionViewTypeCount() {
        return 1;
    }

    @Override
    public int getSectionViewType(int section) {
        // getItemViewType offsets this value by getItemViewTypeCount, so overrides must return 0
        // to getSectionViewTypeCount-1.
        return sectionViewType;
    }

    // Items come first in numbering.
    public int getItemViewTypeCount() {
        return 1;
    }

    /**
     * Receives the section and index produced by the position lookups; the index is -1 when
     * position is a header row.
     */
    public abstract Object getItemInSection(int section,int position);

    public abstract long getItemIdInSection(int section, int position);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    private int getSectionItemCount(int section) {
        Integer itemCount = sectionItemCounts.get(section);
        if(itemCount != null) {
            return itemCount;
        }

        // Asks the subclass once and keeps the result until the next notification.
        itemCount = getItemCountInSection(section);
        sectionItemCounts.put(section, itemCount);
        return itemCount;
    }

    public abstract int getItemCountInSection(int section);

    /**
     * Called at most once between notifications; the result is held in cachedSectionCount.
     */
    public abstract int computeSectionCount();

    private int getSectionCount() {
        if(cachedSectionCount >= 0) {
            return cachedSectionCount;
        } else {
            cachedSectionCount = computeSectionCount();
            return cachedSectionCount;
        }
    }


}
