package com.brabera.beepngo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter positions include an optional header at 0 and an optional footer after the last row.
 * With a header shown, the cursor row is the position minus 1.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

  private HeaderViewCreator headerCreator;
  private FooterViewCreator footerCreator;

  protected boolean showHeader, showFooter;

  public interface HeaderViewCreator {
    public View createView(LayoutInflater inflater, ViewGroup parent);
  }

  public interface FooterViewCreator {
    public View createFooterView(LayoutInflater inflater, ViewGroup parent);
  }

  private DataSetObserver observer;

  private Cursor cursor;
  private int rowIdColumn;
  private boolean dataValid;
  private Context context;

  public CursorRecyclerAdapter(Context context, Cursor cursor, boolean showHeader) {
    initCursor(context, cursor);
    this.showHeader = showHeader;
    this.showFooter = false;
  }


  public CursorRecyclerAdapter(Context context, Cursor cursor, boolean showHeader, boolean showFooter) {
    initCursor(context, cursor);
    this.showHeader = showHeader;
    this.showFooter = showFooter;
  }

  public void setShowHeader(boolean showHeader) {
    if (this.showHeader != showHeader) {
      this.showHeader = showHeader;
      notifyDataSetChanged();
    }
  }

  private void initCursor(Context context, Cursor cursor) {
    this.context = context;
    this.cursor = cursor;
    this.dataValid = (cursor != null);
    // A missing _id column gives -1 here, whereas swapCursor throws in that case.
    this.rowIdColumn = dataValid ? this.cursor.getColumnIndex("_id"): -1;
    // One observer serves for the adapter's lifetime, and swapCursor moves it from cursor to
    // cursor.
    this.observer = new CursorDataObserver();

    if (this.cursor != null) {
      this.cursor.registerDataSetObserver(this.observer);
    }
  }

  /**
   * @return the Context this adapter was created with
   */
  public Context getContext() {
    return this.context;
  }

  /**
   * Returns null when the header is hidden. Throws when the header is shown and no creator has
   * been set.
   */
  protected View createHeaderView(LayoutInflater inflater, ViewGroup parent) {
    if (this.showHeader) {
      if (this.headerCreator != null) {
        return this.headerCreator.createView(inflater, parent);
      } else {
        throw new IllegalStateException(
            "header view creator cannot be null for recyclerview with header!");
      }
    }
    return null;
  }

  public void setHeaderViewCreator(HeaderViewCreator headerCreator) {
    this.headerCreator = headerCreator;
  }

  protected View createFooterView(LayoutInflater inflater, ViewGroup parent) {
    if (this.showFooter) {
      if (this.footerCreator != null) {
        return this.footerCreator.createFooterView(inflater, parent);
      } else {
        throw new IllegalStateException(
            "footer view creator cannot be null for recyclerview with footer!");
      }
    }
    return null;
  }

  public void setFooterViewCreator(FooterViewCreator footerCreator) {
    this.footerCreator = footerCreator;
  }

  /**
   * @return the cursor currently backing this adapter, may be null
   */
  public Cursor getCursor() {
    return cursor;
  }

  /**
   * <p>This function always swaps the cursor and returns the old one.</p>
   *
   * @param newCursor The new cursor to be used
   * @return The previously set Cursor, or null if there was not one.
   *         If the given new Cursor is the same instance is the previously set
   *         Cursor, null is also returned.
   */
  public Cursor swapCursor(Cursor newCursor) {
    // Returns null for the same instance, so closing the returned cursor never closes the active
    // one.
    if (newCursor == cursor) {
      return null;
    }

    Cursor oldCursor = cursor;
    if (oldCursor != null) {
      if (observer != null) {
        // Unregistered first so that the old cursor no longer triggers refreshes of this adapter.
        oldCursor.unregisterDataSetObserver(observer);
      }
    }

    cursor = newCursor;
    if (cursor != null) {
      if (observer != null) {
        cursor.registerDataSetObserver(observer);
      }
      // Throws IllegalArgumentException if the new cursor has no _id column.
      rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
      dataValid = true;
      notifyDataSetChanged(); //notify RV that the new cursor was set
    } else {
      rowIdColumn = -1;
      dataValid = false;
      // notify RV that there's no data
      notifyDataSetChanged();
    }
    return oldCursor;
  }

  public abstract int getViewType(Cursor cursor);

  /**
   * Returns 0 for the header, the footer and any row the cursor cannot reach. With a header,
   * position 0 moves to row -1, which fails.
   */
  @Override public long getItemId(int position) {
    if (dataValid && cursor != null && cursor.moveToPosition(showHeader? position - 1: position)) {
      return cursor.getLong(rowIdColumn);
    } else {
      return 0;
    }
  }

  /**
   * The count is the rows plus one each for a shown header and footer: 5 rows with both give 7.
   * Without valid data, only the header and footer count.
   */
  @Override public int getItemCount() {
    int itemCount = 0;
    if (showHeader) {
      itemCount++;
    }
    if (showFooter) {
      itemCount++;
    }
    if (dataValid && cursor != null) {
      itemCount += cursor.getCount();
    }
    return itemCount;
  }

  /**
   * The header is -1 and the footer -2, so getViewType must not return those values. -1 is also
   * returned when the cursor cannot move to the row.
   */
  @Override public int getItemViewType(int position) {
    int viewType = -1;
    if (showHeader) {
      if (position == 0) {
        return -1; //VIEWTYPE_HEADER for first position, other is up to user
      }
      position -= 1; //offset cursor to current position (minus header view)
    }

    Cursor cursor = this.getCursor();
    // The footer sits one past the last cursor row, or directly after the header when there is no
    // cursor.
    if (showFooter && ((cursor == null) || (cursor.getCount() == position))) {
      return -2;
    }

    if (cursor != null && cursor.moveToPosition(position)) {
      viewType = getViewType(cursor);
    }
    return viewType;
  }

  /**
   * Matches the header view type -1 from getItemViewType, not an adapter position.
   */
  public boolean isHeaderPosition(int position) {
    return position == -1;
  }
  public boolean isFooterPosition(int position) {
    return position == -2;
  }

  /**
   * Always enables stable ids, whatever value is passed.
   */
  @Override public void setHasStableIds(boolean hasStableIds) {
    super.setHasStableIds(true);
  }

  /**
   * Bind the data from the cursor at the specified position to the view holder
   * @param holder The recyclerview viewHolder created by {@link #onCreateViewHolder(android.view.ViewGroup, int)}
   * @param cursor the cursor moved to the item's row, or null for header and footer
   */
  public abstract void bindViewHolder(VH holder, Cursor cursor);

  @Override public void onBindViewHolder(VH holder, int position) {
    // While a header or footer is shown, binding goes on without valid data so those static views
    // still bind.
    if (!this.dataValid && !this.showHeader && !this.showFooter) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }

    if (this.showHeader) {
      position -= 1; //offset position by header view
    }

    if (this.showHeader && position == -1) {
      this.bindViewHolder(holder, null);

      return; //header view will be a static view
    } else if (this.showFooter && ((this.cursor == null) || (position == this.cursor.getCount()))) {
      this.bindViewHolder(holder, null);

      return; //footer view will be a static view
    }

    // Fails if the cursor holds fewer rows than the adapter counted.
    if (!this.cursor.moveToPosition(position)) {
      throw new IllegalStateException("couldn't move cursor to position " + position);
    }
    this.bindViewHolder(holder, this.cursor);
  }

  /**
   * A cursor change marks the data valid and an invalidation marks it invalid. Either one rebinds
   * the whole list.
   */
  private class CursorDataObserver extends DataSetObserver {
    @Override
    public void onChanged() {
      super.onChanged();
      dataValid = true;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      dataValid = false;
      notifyDataSetChanged();
    }
  }


}
