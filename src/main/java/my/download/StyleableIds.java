/*
 * Pairs each custom view's attribute set with an int array of R.attr ids, plus one index field per
 * attribute that gives that attribute's position in the array. This is the shape Android's
 * obtainStyledAttributes expects: the array selects which attributes to resolve, and the index
 * reads one value back from the returned TypedArray. Each array's order must therefore stay in
 * step with its index fields. Every field is public, static and non-final.
 */
package my.download;

/**
 * Attribute ids of styleable objects.
 */
public abstract class StyleableIds {

	/**
	 * Has no initializer, so it takes Java's default of 0, the first slot of the AbstractWheelView
	 * array.
	 */
	public static int AbstractWheelView_isAllVisible;
	public static int AbstractWheelView_isCyclic = 1;
	public static int AbstractWheelView_itemOffsetPercent = 2;
	public static int AbstractWheelView_itemsDimmedAlpha = 3;
	public static int AbstractWheelView_itemsPadding = 4;
	public static int AbstractWheelView_selectionDivider = 5;
	public static int AbstractWheelView_selectionDividerActiveAlpha = 6;
	public static int AbstractWheelView_selectionDividerDimmedAlpha = 7;
	public static int AbstractWheelView_visibleItems = 8;
	/**
	 * Nine wheel attributes in index order 0 to 8. Inserting one in the middle shifts every later
	 * position, so the index fields above must be renumbered with it.
	 */
	public static int[] AbstractWheelView = { 
			R.attr.isAllVisible, R.attr.isCyclic, R.attr.itemOffsetPercent, R.attr.itemsDimmedAlpha, R.attr.itemsPadding, R.attr.selectionDivider, R.attr.selectionDividerActiveAlpha, R.attr.selectionDividerDimmedAlpha, R.attr.visibleItems };
	/**
	 * A single-entry set uses index 0, the only valid position in its array.
	 */
	public static int AddFloatingActionButton_fab_plusIconColor = 0;
	public static int[] AddFloatingActionButton  = { R.attr.fab_plusIconColor };
	public static int FloatingActionButton_fab_colorDisabled  = 0;
	public static int FloatingActionButton_fab_colorNormal = 1;
	public static int FloatingActionButton_fab_colorPressed = 2;
	public static int FloatingActionButton_fab_icon = 3;
	public static int FloatingActionButton_fab_size = 4;
	public static int FloatingActionButton_fab_stroke_visible = 5;
	public static int FloatingActionButton_fab_title = 6;
	/**
	 * Seven entries matching indices 0 to 6 above; fab_title at 6 reads the last slot.
	 */
	public static int[] FloatingActionButton = { 
			R.attr.fab_colorDisabled, R.attr.fab_colorNormal, R.attr.fab_colorPressed, R.attr.fab_icon, R.attr.fab_size, R.attr.fab_stroke_visible, R.attr.fab_title };
	/**
	 * Eight menu attributes numbered 0 to 7, in the same order as the FloatingActionsMenu array.
	 */
	public static int FloatingActionsMenu_fab_addButtonColorNormal  = 0;
	public static int FloatingActionsMenu_fab_addButtonColorPressed = 1;
	public static int FloatingActionsMenu_fab_addButtonPlusIconColor = 2;
	public static int FloatingActionsMenu_fab_addButtonSize = 3;
	public static int FloatingActionsMenu_fab_addButtonStrokeVisible = 4;
	public static int FloatingActionsMenu_fab_expandDirection = 5;
	public static int FloatingActionsMenu_fab_labelStyle = 6;
	public static int FloatingActionsMenu_fab_labelsPosition = 7;
	public static int[] FloatingActionsMenu = {
			R.attr.fab_addButtonColorNormal, R.attr.fab_addButtonColorPressed, R.attr.fab_addButtonPlusIconColor, R.attr.fab_addButtonSize, R.attr.fab_addButtonStrokeVisible, R.attr.fab_expandDirection, R.attr.fab_labelStyle, R.attr.fab_labelsPosition };
	/**
	 * Twenty-nine text field attributes follow, numbered 0 to 28. For example, met_helperText at
	 * 13 reads the fourteenth id in the array below, R.attr.met_helperText.
	 */
	public static int MaterialEditText_met_accentTypeface  = 0;
	public static int MaterialEditText_met_autoValidate = 1;
	public static int MaterialEditText_met_baseColor = 2;
	public static int MaterialEditText_met_bottomTextSize = 3;
	public static int MaterialEditText_met_clearButton = 4;
	public static int MaterialEditText_met_errorColor = 5;
	public static int MaterialEditText_met_floatingLabel = 6;
	public static int MaterialEditText_met_floatingLabelAlwaysShown = 7;
	public static int MaterialEditText_met_floatingLabelAnimating = 8;
	public static int MaterialEditText_met_floatingLabelPadding = 9;
	public static int MaterialEditText_met_floatingLabelText = 10;
	public static int MaterialEditText_met_floatingLabelTextColor = 11;
	public static int MaterialEditText_met_floatingLabelTextSize = 12;
	public static int MaterialEditText_met_helperText = 13;
	public static int MaterialEditText_met_helperTextAlwaysShown = 14;
	public static int MaterialEditText_met_helperTextColor = 15;
	public static int MaterialEditText_met_hideUnderline = 16;
	public static int MaterialEditText_met_iconLeft = 17;
	public static int MaterialEditText_met_iconPadding = 18;
	public static int MaterialEditText_met_iconRight = 19;
	public static int MaterialEditText_met_maxCharacters = 20;
	public static int MaterialEditText_met_minBottomTextLines = 21;
	public static int MaterialEditText_met_minCharacters = 22;
	public static int MaterialEditText_met_primaryColor = 23;
	public static int MaterialEditText_met_singleLineEllipsis = 24;
	public static int MaterialEditText_met_textColor = 25;
	public static int MaterialEditText_met_textColorHint = 26;
	public static int MaterialEditText_met_typeface = 27;
	public static int MaterialEditText_met_underlineColor = 28;
	/**
	 * Each entry sits at the position named by its index field, so this array and the fields above
	 * must be edited together.
	 */
	public static int[] MaterialEditText  = { 
			R.attr.met_accentTypeface, R.attr.met_autoValidate, R.attr.met_baseColor, R.attr.met_bottomTextSize, R.attr.met_clearButton, R.attr.met_errorColor, R.attr.met_floatingLabel, R.attr.met_floatingLabelAlwaysShown, R.attr.met_floatingLabelAnimating, R.attr.met_floatingLabelPadding, R.attr.met_floatingLabelText, R.attr.met_floatingLabelTextColor, R.attr.met_floatingLabelTextSize, R.attr.met_helperText, R.attr.met_helperTextAlwaysShown, R.attr.met_helperTextColor, R.attr.met_hideUnderline, R.attr.met_iconLeft, R.attr.met_iconPadding, R.attr.met_iconRight, R.attr.met_maxCharacters, R.attr.met_minBottomTextLines, R.attr.met_minCharacters, R.attr.met_primaryColor, R.attr.met_singleLineEllipsis, R.attr.met_textColor, R.attr.met_textColorHint, R.attr.met_typeface, R.attr.met_underlineColor };
	/**
	 * Two preference attributes: helpurl2 at 0 and ok2 at 1.
	 */
	public static int MultiSelectListPreference_helpurl2  = 0;
	public static int MultiSelectListPreference_ok2 = 1;
	public static int[] MultiSelectListPreference = { 
			R.attr.helpurl2, R.attr.ok2 };
	/**
	 * Has only one attribute, read at index 0.
	 */
	public static int MyListPreference_helpurl  = 0;
	public static int[] MyListPreference = { 
			R.attr.helpurl };
	/**
	 * Ten progress bar attributes numbered 0 to 9.
	 */
	public static int NumberProgressBar_progress_current  = 0;
	public static int NumberProgressBar_progress_max = 1;
	public static int NumberProgressBar_progress_reached_bar_height = 2;
	public static int NumberProgressBar_progress_reached_color = 3;
	public static int NumberProgressBar_progress_text_color = 4;
	public static int NumberProgressBar_progress_text_offset = 5;
	public static int NumberProgressBar_progress_text_size = 6;
	public static int NumberProgressBar_progress_text_visibility = 7;
	public static int NumberProgressBar_progress_unreached_bar_height = 8;
	public static int NumberProgressBar_progress_unreached_color = 9;
	/**
	 * Begins with progress_current at 0 and progress_max at 1, matching the first two index
	 * fields.
	 */
	public static int[] NumberProgressBar = { 
			R.attr.progress_current, R.attr.progress_max, R.attr.progress_reached_bar_height, R.attr.progress_reached_color, R.attr.progress_text_color, R.attr.progress_text_offset, R.attr.progress_text_size, R.attr.progress_text_visibility, R.attr.progress_unreached_bar_height, R.attr.progress_unreached_color };
	/**
	 * A one-attribute set whose single value is read at index 0.
	 */
	public static int SawDivider_leftright  = 0;
	public static int[] SawDivider = { 
			R.attr.leftright };
	/**
	 * Unlike the other groups, the array comes before its index field. The two initializers do not
	 * depend on each other, so the order has no effect.
	 */
	public static int[] Themes = { R.attr.numberProgressBarStyle };
	public static int Themes_numberProgressBarStyle  = 0;
	/**
	 * Horizontal and vertical wheel views each add one divider-size attribute at index 0, kept
	 * apart from the shared AbstractWheelView set.
	 */
	public static int WheelHorizontalView_selectionDividerWidth  = 0;
	public static int[] WheelHorizontalView = { R.attr.selectionDividerWidth };
	public static int WheelVerticalView_selectionDividerHeight  = 0;
	public static int[] WheelVerticalView = { R.attr.selectionDividerHeight };

}
