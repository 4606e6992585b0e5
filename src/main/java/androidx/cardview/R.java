package androidx.cardview;

public final class R {

  private R() {
  }

  public static final class attr {
    /** Background color for CardView. */
    public static final int cardBackgroundColor = 0x7f04007d;
    /** Corner radius for CardView. */
    public static final int cardCornerRadius = 0x7f04007e;
    /** Default base elevation. */
    public static final int cardElevation = 0x7f04007f;
    /** Maximum elevation. */
    public static final int cardMaxElevation = 0x7f040081;
    /** Whether CardView should add extra padding to content to avoid overlaps with rounded corners. */
    public static final int cardPreventCornerOverlap = 0x7f040082;
    /** Whether CardView should use compat padding. */
    public static final int cardUseCompatPadding = 0x7f040083;
    /** Default style for CardView. */
    public static final int cardViewStyle = 0x7f040084;
    /** Inner padding between the edges of the Card and children of the CardView. */
    public static final int contentPadding = 0x7f0400d0;
    /** Bottom padding value applied to internal child views of the CardView. */
    public static final int contentPaddingBottom = 0x7f0400d1;
    /** Left padding value applied to internal child views of the CardView. */
    public static final int contentPaddingLeft = 0x7f0400d2;
    /** Right padding value applied to internal child views of the CardView. */
    public static final int contentPaddingRight = 0x7f0400d3;
    /** Top padding value applied to internal child views of the CardView. */
    public static final int contentPaddingTop = 0x7f0400d4;

    private attr() {
    }
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f060037;
    public static final int cardview_light_background = 0x7f060038;
    public static final int cardview_shadow_end_color = 0x7f060039;
    public static final int cardview_shadow_start_color = 0x7f06003a;

    private color() {
    }
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f070053;
    public static final int cardview_default_elevation = 0x7f070054;
    public static final int cardview_default_radius = 0x7f070055;

    private dimen() {
    }
  }

  public static final class style {
    public static final int Base_CardView = 0x7f130010;
    public static final int CardView = 0x7f1300e5;
    public static final int CardView_Dark = 0x7f1300e6;
    public static final int CardView_Light = 0x7f1300e7;

    private style() {
    }
  }

  public static final class styleable {
    /** Attributes that can be used with a CardView.
     <p>Includes the following attributes:</p>
     <table>
     <colgroup align="left" />
     <colgroup align="left" />
     <tr><th>Attribute</th><th>Description</th></tr>
     <tr><td><code>{@link #CardView_android_minWidth android:minWidth}</code></td><td></td></tr>
     <tr><td><code>{@link #CardView_android_minHeight android:minHeight}</code></td><td></td></tr>
     <tr><td><code>{@link #CardView_cardBackgroundColor androidx.cardview:cardBackgroundColor}</code></td><td>Background color for CardView.</td></tr>
     <tr><td><code>{@link #CardView_cardCornerRadius androidx.cardview:cardCornerRadius}</code></td><td>Corner radius for CardView.</td></tr>
     <tr><td><code>{@link #CardView_cardElevation androidx.cardview:cardElevation}</code></td><td>Default base elevation.</td></tr>
     <tr><td><code>{@link #CardView_cardMaxElevation androidx.cardview:cardMaxElevation}</code></td><td>Maximum elevation.</td></tr>
     <tr><td><code>{@link #CardView_cardPreventCornerOverlap androidx.cardview:cardPreventCornerOverlap}</code></td><td>Whether CardView should add extra padding to content to avoid overlaps with rounded corners.</td></tr>
     <tr><td><code>{@link #CardView_cardUseCompatPadding androidx.cardview:cardUseCompatPadding}</code></td><td>Whether CardView should use compat padding.</td></tr>
     <tr><td><code>{@link #CardView_contentPadding androidx.cardview:contentPadding}</code></td><td>Inner padding between the edges of the Card and children of the CardView.</td></tr>
     <tr><td><code>{@link #CardView_contentPaddingBottom androidx.cardview:contentPaddingBottom}</code></td><td>Bottom padding value applied to internal child views of the CardView.</td></tr>
     <tr><td><code>{@link #CardView_contentPaddingLeft androidx.cardview:contentPaddingLeft}</code></td><td>Left padding value applied to internal child views of the CardView.</td></tr>
     <tr><td><code>{@link #CardView_contentPaddingRight androidx.cardview:contentPaddingRight}</code></td><td>Right padding value applied to internal child views of the CardView.</td></tr>
     <tr><td><code>{@link #CardView_contentPaddingTop androidx.cardview:contentPaddingTop}</code></td><td>Top padding value applied to internal child views of the CardView.</td></tr>
     </table>
     @see #CardView_android_minWidth
     @see #CardView_android_minHeight
     @see #CardView_cardBackgroundColor
     @see #CardView_cardCornerRadius
     @see #CardView_cardElevation
     @see #CardView_cardMaxElevation
     @see #CardView_cardPreventCornerOverlap
     @see #CardView_cardUseCompatPadding
     @see #CardView_contentPadding
     @see #CardView_contentPaddingBottom
     @see #CardView_contentPaddingLeft
     @see #CardView_contentPaddingRight
     @see #CardView_contentPaddingTop
     */
    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f04007d, 0x7f04007e,
      0x7f04007f, 0x7f040081, 0x7f040082, 0x7f040083,
      0x7f0400d0, 0x7f0400d1, 0x7f0400d2, 0x7f0400d3,
      0x7f0400d4
    };
    /** <p>This symbol is the offset where the {@link androidx.cardview.R.attr#minWidth}
     * attribute's value can be found in the {@link #CardView} array.
     * @attr name android:minWidth
     */
    public static final int CardView_android_minWidth = 0;
    /** <p>This symbol is the offset where the {@link androidx.cardview.R.attr#minHeight}
     * attribute's value can be found in the {@link #CardView} array.
     * @attr name android:minHeight
     */
    public static final int CardView_android_minHeight = 1;
    /** <p>Background color for CardView.
     * @attr name androidx.cardview:cardBackgroundColor
     */
    public static final int CardView_cardBackgroundColor = 2;
    /** <p>Corner radius for CardView.
     * @attr name androidx.cardview:cardCornerRadius
     */
    public static final int CardView_cardCornerRadius = 3;
    /** <p>Default base elevation.
     * @attr name androidx.cardview:cardElevation
     */
    public static final int CardView_cardElevation = 4;
    /** <p>Maximum elevation.
     * @attr name androidx.cardview:cardMaxElevation
     */
    public static final int CardView_cardMaxElevation = 5;
    /** <p>Whether CardView should add extra padding to content to avoid overlaps with rounded corners.
     * @attr name androidx.cardview:cardPreventCornerOverlap
     */
    public static final int CardView_cardPreventCornerOverlap = 6;
    /** <p>Whether CardView should use compat padding.
     * @attr name androidx.cardview:cardUseCompatPadding
     */
    public static final int CardView_cardUseCompatPadding = 7;
    /** <p>Inner padding between the edges of the Card and children of the CardView.
     * @attr name androidx.cardview:contentPadding
     */
    public static final int CardView_contentPadding = 8;
    /** <p>Bottom padding value applied to internal child views of the CardView.
     * @attr name androidx.cardview:contentPaddingBottom
     */
    public static final int CardView_contentPaddingBottom = 9;
    /** <p>Left padding value applied to internal child views of the CardView.
     * @attr name androidx.cardview:contentPaddingLeft
     */
    public static final int CardView_contentPaddingLeft = 10;
    /** <p>Right padding value applied to internal child views of the CardView.
     * @attr name androidx.cardview:contentPaddingRight
     */
    public static final int CardView_contentPaddingRight = 11;
    /** <p>Top padding value applied to internal child views of the CardView.
     * @attr name androidx.cardview:contentPaddingTop
     */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {
    }
  }
}
