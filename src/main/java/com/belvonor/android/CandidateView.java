/*
 * Shows a horizontally scrollable strip of word suggestions in one or more rows, or a single
 * banner message in their place. setSuggestions stores the list, onLayout gives each suggestion a
 * rectangle in the shortest row and works out the total content width, and onDraw paints the
 * visible cells. Touch events record the finger position, so the next draw highlights the cell
 * under it, shows a preview popup and records the selection that ACTION_UP hands to the service.
 * initialise must run before clear, banner or layout, since all three use the button. Scale and
 * row counts are read from the shared preferences.
 */
package com.belvonor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvonor.engine.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class CandidateView extends View implements SharedPreferences.OnSharedPreferenceChangeListener
{
 private static final String RIGHT_ARROW = "\u2192";                            // rightwards arrow
 private static final String NEWLINE_SYMBOL = "\u21B5";                         // downwards arrow with corner leftwards, AKA carriage return

 /**
  * Marker for "no touch" in mTouchX and "no preview" in mCurrentWordIndex.
  */
 private static final int OUT_OF_BOUNDS = -1;

 private Belvonor mService;
 /**
  * View-relative position of the last touch; drawing adds the scroll offset to compare it with
  * content-space cell rectangles.
  */
 private int mTouchX;
 private int mTouchY;
 /**
  * Number of suggestion rows; the view height is always set to mRows * mRowHeight.
  */
 private int mRows;
 private int mRowHeight;
 private Drawable mDividerH;
 private Drawable mDividerV;
 private int mXMargin;
 private TextPaint mTextPaint;
 private static final int MSG_REMOVE_PREVIEW = 1;
 private static final int MSG_REMOVE_THROUGH_PREVIEW = 2;
 private PopupWindow mPreviewPopup;
 private TextView mPreviewText;
 private int mPopupPreviewX;
 private int mPopupPreviewY;
 /**
  * Index of the suggestion shown in the preview, so showPreview, called on every draw, only
  * rebuilds the popup when the index changes.
  */
 private int mCurrentWordIndex;
 /**
  * Content width in pixels, used both as the scroll limit in onScroll and as the reported scroll
  * range.
  */
 private int mTotalWidth;
 /**
  * Width of the button, reserved at the right end so the last cell can be scrolled clear of it.
  */
 private int mButtonOverlap;
 /**
  * One rectangle per suggestion, in content coordinates and at the same index as mSuggestions;
  * rebuilt on each layout.
  */
 private List<Rect> mWordPos = new ArrayList<Rect>();
 private GestureDetector mGestureDetector;
 /**
  * Set by the gesture callbacks and checked on ACTION_UP, so a drag or long press does not also
  * pick a suggestion.
  */
 private boolean mScrolling;
 private boolean mLongPressing;

 private List<Result> mSuggestions;
 private String mBanner;
 private Paint.Align mBannerAlign;
 private ImageView mButton;

 /**
  * Set while drawing to the cell under the finger; -1 and null when there is none.
  */
 private int mSelectedIndex;
 private Result mSelectedResult;

 public CandidateView(Context context, AttributeSet attrs)
 {
  super(context, attrs);

  // In the layout editor, construction stops here, leaving the popup, dividers, paint and gesture
  // detector null.
  if(isInEditMode())
   return;

  LayoutInflater inflate =
    (LayoutInflater) context
                     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  mPreviewPopup = new PopupWindow(context);
  mPreviewText = (TextView) inflate.inflate(R.layout.candidate_preview, null);

  mPreviewPopup.setWindowLayoutMode( ViewGroup.LayoutParams.WRAP_CONTENT,
                                     ViewGroup.LayoutParams.WRAP_CONTENT
                                   );
  mPreviewPopup.setContentView(mPreviewText);
  // A null background and disabled clipping let the popup sit above the view, at a negative y,
  // outside its bounds.
  mPreviewPopup.setBackgroundDrawable(null);
  mPreviewPopup.setClippingEnabled(false);

  mDividerH = getResources().getDrawable(R.drawable.candidate_divider_horizontal);
  mDividerV = getResources().getDrawable(R.drawable.candidate_divider_vertical);

  mTextPaint = new TextPaint();
  mTextPaint.setAntiAlias(true);
  mTextPaint.setStrokeWidth(0);

  // Needs mTextPaint and mPreviewText, so it must follow their creation.
  updateDimensions();

  mGestureDetector = new GestureDetector( getContext(),
                                          new android.view.GestureDetector.SimpleOnGestureListener()
                                          {
                                           @Override
                                           public void onLongPress(MotionEvent me)
                                           {
                                            mLongPressing = true;
                                            // Adding the scroll offset turns the press point into
                                            // content coordinates, matching mWordPos.
                                            int x = Math.round(me.getX()) + getScrollX();
                                            int y = Math.round(me.getY()) + getScrollY();
                                            // Rect.contains excludes the right and bottom edges,
                                            // so neighbouring cells share no point and at most one
                                            // cell opens the menu.
                                            for(int i = 0; i < mSuggestions.size(); i++)
                                            {
                                             if( mService != null &&
                                                 mWordPos.get(i).contains(x, y)
                                               )
                                              mService.showSuggestionMenu( i,
                                                                           mSuggestions.get(i)
                                                                         );
                                            }
                                           }

                                           @Override
                                           public boolean onScroll( MotionEvent me1,
                                                                    MotionEvent me2,
                                                                    float dx,
                                                                    float dy
                                                                  )
                                           {
                                            mScrolling = true;
                                            // Positive dx moves the content left; the clamps below
                                            // keep scrollX between 0 and mTotalWidth - width, for
                                            // example at most 300 for 800 pixels of content in a
                                            // 500-pixel view, and pinned at 0 when the content is
                                            // narrower.
                                            scrollBy((int) dx, 0);
                                            if(getScrollX() < 0)
                                             scrollTo(0, getScrollY());
                                            if(getScrollX() + getWidth() > mTotalWidth)
                                             scrollTo
                                             ( Math.max(0, mTotalWidth - getWidth()),
                                               getScrollY()
                                             );
                                            // A drag is not a tap, so any preview is hidden.
                                            hidePreview();
                                            invalidate();
                                            return true;
                                           }
                                          }
                                        );
  // Distance the finger may move before the gesture counts as a scroll.
  mGestureDetector.setTouchSlop
  ( getResources()
   .getDimensionPixelOffset(R.dimen.candidate_touch_slop)
  );

  setHorizontalFadingEdgeEnabled(true);
  setWillNotDraw(false);
  setHorizontalScrollBarEnabled(false);
  setVerticalScrollBarEnabled(false);
  scrollTo(0, getScrollY());
 }

 public void onSharedPreferenceChanged
 (SharedPreferences sharedPreferences, String key)
 {
  // Only the scale is watched here; row-count preferences are read again only when showExtraRows
  // runs.
  if(key.equals("prediction_scale"))
  {
   updateDimensions();
  }
 }

 private void updateDimensions()
 {
  Resources resources = getResources();
  // Margin, row height and text size all scale together; for example scale 1.5 turns a 40-pixel
  // row into 60.
  float scale = App.prefs.getFloat("prediction_scale", 1f);
  mXMargin = Math.round
  ( resources.getDimension(R.dimen.candidate_margin)
    *
    scale
  );
  mRowHeight = Math.round
  ( resources.getDimension(R.dimen.candidate_view_height)
    *
    scale
  );
  ViewGroup.LayoutParams params = getLayoutParams();
  // Before the view has a parent there are no layout params, so the height is not set here.
  if(params != null)
   params.height = mRows * mRowHeight;

  // Rounded to whole pixels even though kept as a float.
  float textSize = Math.round
  ( resources.getDimension(R.dimen.candidate_text_size)
    *
    scale
  );
  mTextPaint.setTextSize(textSize);
  mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

  if(mButton != null)
  {
   params = mButton.getLayoutParams();
   // Keeps the button square, one row high.
   if(params != null)
    params.height =
    params.width = mRowHeight;
  }

  // A new text size changes every cell width, so layout has to run again as well as drawing.
  invalidate();
  requestLayout();
 }

 /**
  * Connects the service and button, then starts with the standard row count and an empty list.
  */
 public void initialise(Belvonor service, ImageView button)
 {
  mService = service;
  mButton = button;
  showExtraRows(false);
  clear();
 }

 @Override
 public int computeHorizontalScrollRange()
 {
  // Reports the content width as the horizontal scroll range.
  return mTotalWidth;
 }

 /**
  * Positions each suggestion in the currently shortest row, and works out the total scroll width.
  */
 @Override
 protected void onLayout(boolean changed, int l, int t, int r, int b)
 {
  mWordPos.clear();

  // Keep track of the width of each row, to determine the longest.
  List<Integer> rowWidths = new ArrayList<Integer>( Collections.nCopies
                                                    ( mRows,
                                                      Integer.valueOf(0)
                                                    )
                                                  );

  // A copy, so setting typefaces per word leaves mTextPaint unchanged.
  TextPaint paint = new TextPaint(mTextPaint);

  for(int i = 0; i < mSuggestions.size(); i++)
  {
   Result result = mSuggestions.get(i);

   if(result == null || result.getText() == null)
   {
    // The stored list itself is changed; stepping i back keeps the element that shifts into slot i
    // from being skipped.
    mSuggestions.remove(i);
    i--;
    continue;
   }

   // Bold for the first word matches the bold span used when drawing, so measured and drawn widths
   // agree.
   paint.setTypeface( i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );

   // Calculate the width of this word and margins, at least one row height.

   int cellWidth =
     Math.max( mRowHeight,
               Math.round( Layout.getDesiredWidth
      (             formatSuggestion( result.getText()               )
        ,                 paint                     ) + 2 * mXMargin
               )
             );

   // Find the shortest row so far, to put the new word into.

   int smallest = Integer.MAX_VALUE;
   // Strict less-than sends ties to the lowest row; with two rows, widths 100, 60 and 30 go to row
   // 0, row 1 at x 0 and row 1 at x 60.
   int row = 0;
   for(int c = 0; c < rowWidths.size(); c++)
    if(rowWidths.get(c) < smallest)
    {
     smallest = rowWidths.get(c);
     row = c;
    }
   mWordPos.add
   ( new Rect( smallest,
               row * mRowHeight,
               smallest + cellWidth,
               (row + 1) * mRowHeight
             )
   );
   // The row now ends where this cell ends.
   rowWidths.set(row, smallest + cellWidth);
  }

  mButtonOverlap = mButton.getWidth();
  // For example rows of 100 and 90, a 48-pixel button and an 8-pixel margin give 100 + 48 + 4 =
  // 152.
  mTotalWidth = Collections.max(rowWidths) + mButtonOverlap + (mXMargin / 2);
 }

 /**
  * Newlines are shown as a symbol so a suggestion stays on one line, measured the same in layout
  * and in drawing.
  */
 private CharSequence formatSuggestion(String suggestion)
 { return suggestion.replace("\n", NEWLINE_SYMBOL);
 }

 @Override
 protected void onDraw(Canvas canvas)
 {
  super.onDraw(canvas);

  // A banner is drawn instead of the suggestions while it is set.
  if(hasBanner())
  {
   onDrawBanner(canvas);
  }
  else if(mSuggestions != null)
  {
   onDrawSuggestions(canvas);
  }
 }

 private void onDrawBanner(Canvas canvas)
 {
  TextPaint paint = new TextPaint(mTextPaint);
  paint.setTextAlign(mBannerAlign);

  float x = 0;
  // The text alignment sets the anchor: the middle of the area left of the button, or its right
  // edge less one space width.
  if(mBannerAlign == Paint.Align.CENTER)
   x = (this.getWidth() - mButtonOverlap) / 2;
  else if(mBannerAlign == Paint.Align.RIGHT)
   x = getWidth() - mButtonOverlap - Layout.getDesiredWidth(" ", paint);
  // For example an 80-pixel view with 40-pixel rows, 20-pixel text and a descent of 5 gives 40 +
  // 55 / 2 = 67.5.
  float y =   (getHeight() - mRowHeight)           // top of last row
             + (  (mRowHeight + paint.getTextSize()) // baseline if centred
                  - paint.descent()                  // baseline if bottom aligned
               ) / 2;
  canvas.drawText(mBanner, 0, mBanner.length(), x, y, paint);
 }

 private void onDrawSuggestions(Canvas canvas)
 {
  // One paint and one builder are reused for every cell.
  Paint bgPaint = new Paint();

  SpannableStringBuilder spanSuggestion = new SpannableStringBuilder();

  for(int i = 0; i < mSuggestions.size(); i++)
  {
   Result result = mSuggestions.get(i);

   // Stops when the list holds more entries than the last layout placed.
   if(i >= mWordPos.size()) break;

   Rect rectangle = mWordPos.get(i);
   // Skips cells lying wholly outside the visible window.
   if(   rectangle.right  < getScrollX()
      || rectangle.left   > getScrollX() + getWidth()
     )
   {
    continue;
   }

   int bgColor = 0;
   // The cell under an active, non-scrolling touch is chosen while drawing; this also opens its
   // preview and records the selection ACTION_UP will pick.
   if( rectangle.contains(getScrollX() + mTouchX, getScrollY() + mTouchY) &&
       !mScrolling && mTouchX != OUT_OF_BOUNDS
     )
   {
    // Opaque highlight, replacing any tint.
    bgColor = 0xffffbd00;
    showPreview(i, null);
    mSelectedResult = result;
    mSelectedIndex = i;
   }
   else
   {
    // Source flag bits used here: user abbreviation, user word, main dictionary word.
    boolean userAbbrev = (result.getSourceFlags() & Result.USER_ABBREVS) != 0;
    boolean userWord = (result.getSourceFlags() & Result.USER_WORDS) != 0;
    boolean mainWord = (result.getSourceFlags() & Result.MAIN_WORDS) != 0;

    if( userAbbrev ||
        (userWord && ! mainWord)
      )
     // Tint red for a user abbreviation, or a user word not in the main dictionary.
     bgColor = 0x20ff0000;
    else if(userWord) // user word also in the main dictionary
     // Tint blue for a user word.
     bgColor = 0x200000ff;
   }
   // Zero means no background.
   if(bgColor != 0)
   {
    bgPaint.setColor(bgColor);
    canvas.drawRect(rectangle, bgPaint);
   }

   spanSuggestion.clear();
   // Both text and spans are cleared so styles from the previous cell do not carry over.
   spanSuggestion.clearSpans();
   spanSuggestion.append(formatSuggestion(result.getText()));
   if(i == 0)
   {
    spanSuggestion.setSpan
    (new StyleSpan(Typeface.BOLD), 0, spanSuggestion.length(), 0);
    spanSuggestion.setSpan(new UnderlineSpan(), 0, spanSuggestion.length(), 0);
   }

   // The first getMatchPoint characters are coloured red; zero colours nothing.
   if(result.getMatchPoint() > 0)
    spanSuggestion.setSpan
     (new ForegroundColorSpan(0xffff0000), 0, result.getMatchPoint(), 0);

   // The layout spans the whole cell, so centre alignment centres the word horizontally.
   int width = rectangle.right - rectangle.left;

   // Centre the first line of text vertically within the row.

   StaticLayout layout = new StaticLayout( spanSuggestion,
                                           mTextPaint,
                                           width,
                                           Layout.Alignment.ALIGN_CENTER,
                                           1,
                                           0,
                                           false
                                         );
   // Integer division; for example a 40-pixel row with a 25-pixel first line gives an offset of 7.
   float yOffset = (mRowHeight - layout.getLineBottom(0)) / 2;

   // Save and restore limit the translation to this cell.
   canvas.save();
   canvas.translate(rectangle.left, rectangle.top + yOffset);
   layout.draw(canvas);
   canvas.restore();

   // A vertical divider at the right edge of each drawn cell.
   mDividerV.setBounds( rectangle.right,
                        rectangle.top,
                        rectangle.right + mDividerV.getIntrinsicWidth(),
                        rectangle.bottom
                      );
   mDividerV.draw(canvas);
  }
  // Horizontal dividers at the top of each row span only the visible window, following the scroll
  // position.
  for(int row = 0; row < mRows; row++)
  {
   mDividerH.setBounds( getScrollX(),
                        row * mRowHeight,
                        getScrollX() + getWidth(),
                        row * mRowHeight + mDividerH.getIntrinsicHeight()
                      );
   mDividerH.draw(canvas);
  }
 }

 public void setSuggestions(List<Result> suggestions)
 {
  // Resets scroll, selection and banner first; the list is then kept as given, so layout may
  // remove null entries from it.
  clear();
  mSuggestions = suggestions;
 }

 public List<Result> getSuggestions()
 { return mSuggestions;
 }

 public void showExtraRows(boolean show)
 { int standard = (int) App.prefs.getFloat("prediction_lines", KeySizeSettings.PREDICTION_ROWS_DEFAULT);
   int rows;
   if(show)
   { int extra = (int) App.prefs.getFloat("prediction_lines_extra", KeySizeSettings.PREDICTION_ROWS_EXTRA_DEFAULT);
     rows = standard + extra;
   }
   else
    rows = standard;
   setRows(rows);
 }

 public boolean showingExtraRows()
 { int standard = (int) App.prefs.getFloat("prediction_lines", KeySizeSettings.PREDICTION_ROWS_DEFAULT);
   // True while more than the standard number of rows is shown.
   return mRows > standard;
 }

 private void setRows(int rows)
 { if(rows == mRows) return;
   mRows = rows;
   getLayoutParams().height = mRows * mRowHeight;
   scrollTo(0, getScrollY());
   invalidate();
   requestLayout();
 }

 public void clear()
 { mButton.setImageResource(R.drawable.belvonor_button_face_menu);
   clearBanner();
   // A fresh list, so the caller's previous list is not touched by later layouts.
   mSuggestions = new Vector<Result>();
   mTouchX = OUT_OF_BOUNDS;
   mSelectedResult = null;
   mSelectedIndex = - 1;
   mWordPos.clear();
   if(mPreviewPopup.isShowing())
    mPreviewPopup.dismiss();
   scrollTo(0, getScrollY());
   mTotalWidth = 0;
   invalidate();
   requestLayout();
 }

 @Override
 public boolean onTouchEvent(MotionEvent me)
 {
  // The gesture detector sees each event first; when it consumes one, such as a scroll, no
  // highlight or pick happens.
  if(mGestureDetector.onTouchEvent(me))
   return true;

  int action = me.getAction();
  int x = Math.round(me.getX());
  int y = Math.round(me.getY());
  // Stored so the next draw highlights the cell under the finger.
  mTouchX = x;
  mTouchY = y;

  switch (action)
  {
   case MotionEvent.ACTION_DOWN:
    // A new gesture starts with neither flag set.
    mScrolling = false;
    mLongPressing = false;
    invalidate();
    break;

   case MotionEvent.ACTION_MOVE:
    invalidate();
    break;

   case MotionEvent.ACTION_UP:
    // Only a plain tap picks, using the selection recorded by the latest draw.
    if(!mScrolling && !mLongPressing)
    { if
      ( mService != null &&
        mSelectedResult != null
      )
      { mService.pickSuggestion(mSelectedIndex, mSelectedResult);
      }
    }
    // The selection and highlight are cleared whether or not a pick happened.
    mSelectedResult = null;
    mSelectedIndex = - 1;
    removeHighlight();
    hidePreview();
    requestLayout();
    break;
  }

  return true;
 }

 private void hidePreview()
 {
  // Resetting the index lets a later showPreview of the same word reopen it; the text is hidden 60
  // milliseconds later through the handler.
  mCurrentWordIndex = OUT_OF_BOUNDS;
  if(mPreviewPopup.isShowing())
  {
   mHandler.sendMessageDelayed
   (   mHandler.obtainMessage(MSG_REMOVE_PREVIEW)
     , 60 // milliseconds
   );
  }
 }

 private void showPreview(int wordIndex, String altText)
 {
  int oldWordIndex = mCurrentWordIndex;
  mCurrentWordIndex = wordIndex;
  // Rebuilt only when the word changes or alternative text is given.
  if(oldWordIndex != mCurrentWordIndex || altText != null)
  {
   if(wordIndex == OUT_OF_BOUNDS)
    hidePreview();
   else
   {
    if(altText == null)
     altText = mSuggestions.get(wordIndex).getText();
    mPreviewText.setText(altText);
    mPreviewText.measure
    (   MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
      , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
    );
    // For example 60 pixels of text, two 8-pixel margins and 10 pixels of padding give 86.
    int wordWidth = (int) ( mTextPaint.measureText(altText, 0, altText.length())
                            + 2 * mXMargin
                          )
                    + mPreviewText.getPaddingLeft()
                    + mPreviewText.getPaddingRight()
                    ;
    final int popupHeight = mPreviewText.getMeasuredHeight();

    // Aligned with the cell's left edge in view coordinates; a negative y places the popup just
    // above the view.
    mPopupPreviewX = mWordPos.get(wordIndex).left - getScrollX();
    mPopupPreviewY = - popupHeight;

    // Cancels a pending hide, so moving quickly to another cell does not hide the new preview.
    mHandler.removeMessages(MSG_REMOVE_PREVIEW);
    int[] offsetInWindow = new int[2];
    // The view's vertical position in the window is added to y.
    getLocationInWindow(offsetInWindow);
    if(mPreviewPopup.isShowing())
    {
     mPreviewPopup.update( mPopupPreviewX,
                           mPopupPreviewY + offsetInWindow[1],
                           wordWidth,
                           popupHeight
                         );
    }
    else
    {
     mPreviewPopup.setWidth(wordWidth);
     mPreviewPopup.setHeight(popupHeight);
     mPreviewPopup.showAtLocation( this,
                                   Gravity.NO_GRAVITY,
                                   mPopupPreviewX,
                                   mPopupPreviewY + offsetInWindow[1]
                                 );
    }
    mPreviewText.setVisibility(VISIBLE);
   }
  }
 }

 /**
  * Both messages hide the preview text; the second also clears the highlight while a touch is
  * active.
  */
 Handler mHandler = new Handler()
 {
  @Override
  public void handleMessage(Message msg)
  {
   switch (msg.what)
   {
    case MSG_REMOVE_PREVIEW:
     mPreviewText.setVisibility(GONE);
     break;
    case MSG_REMOVE_THROUGH_PREVIEW:
     mPreviewText.setVisibility(GONE);
     if(mTouchX != OUT_OF_BOUNDS)
     {
      removeHighlight();
     }
     break;
   }
  }
 };

 private void removeHighlight()
 {
  // With no touch, the next draw highlights nothing and opens no preview.
  mTouchX = OUT_OF_BOUNDS;
  invalidate();
 }

 @Override
 public void onAttachedToWindow()
 { super.onAttachedToWindow();
   // The service gets this window's token while attached and null after detaching.
   if(mService != null)
    mService.setWindowToken(getWindowToken());
   // Dimensions are recomputed now that layout params may exist.
   updateDimensions();
   // Registration is paired with the unregister in onDetachedFromWindow.
   App.prefs.registerOnSharedPreferenceChangeListener(this);
 }

 @Override
 public void onDetachedFromWindow()
 { super.onDetachedFromWindow();
   if(mService != null)
    mService.setWindowToken(null);
   hidePreview();
   // The popup is dismissed outright, not just hidden.
   mPreviewPopup.dismiss();
   App.prefs.unregisterOnSharedPreferenceChangeListener(this);
 }

 public void banner(String message, Paint.Align alignment)
 { banner(message, alignment, R.drawable.belvonor_button_face_menu);
 }

 public void banner(String message, Paint.Align alignment, int buttonID)
 { clear();
   if(alignment == Paint.Align.RIGHT)
    message  += " " + RIGHT_ARROW;
   mButton.setImageResource(buttonID);
   mBanner = message;
   mBannerAlign = alignment;
   mTotalWidth = getWidth();
   invalidate();
   requestLayout();
 }

 public void clearBanner()
 { mBanner = null;
 }

 public boolean hasBanner()
 { return mBanner != null;
 }
}
