/*
 * A compound view for one dialpad key. The three-argument constructor reads the DialpadButton
 * styled attributes and picks one of four layouts by the type attribute. It inflates that layout
 * into this view and fills in text, typeface and a scaled image. Afterwards every direct child is
 * made non-clickable and non-focusable, while this view is made clickable and focusable, so
 * presses are handled by the button as a whole. The one-argument constructor inflates nothing.
 */
package com.lanralin.instavoip.android.softphone.dialpad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.snapmobileandroid.R;

public class DialpadButton extends RelativeLayout 
{
	/**
	 * Values of the type attribute. The constructor compares the attribute against these, and an
	 * unset type falls back to DIGIT.
	 */
	public static final int DIGIT = 0;
	public static final int TEXT = 1;
	public static final int IMAGE = 2;
	public static final int IMAGEANDTEXT = 3;
	
	/**
	 * Set to the result of inflate with attachToRoot true, which is this button itself, so the
	 * lookups and the child loop below act on this view's own children.
	 */
	RelativeLayout layout = null;
	
	/**
	 * Reads no attributes and inflates no layout, so a button built this way starts with no
	 * children.
	 */
	public DialpadButton(Context context)
	{
		super(context);
	}
	
    public DialpadButton(Context context, AttributeSet attrs) 
    {
        // Passes defStyle 0 so that inflation from XML takes the same path as the three-argument
        // constructor.
        this(context, attrs, 0);
        
    }
    
	public DialpadButton(Context context, AttributeSet attrs, int defStyle) 
    {
      super(context, attrs, defStyle);
     
      TypedArray a = context.obtainStyledAttributes(attrs,
          R.styleable.DialpadButton, defStyle, 0);
      
      // attribute indices within R.styleable.DialpadButton
      int type = a.getInt(1, DIGIT);
      // In DIGIT mode the first text is the large label and the second the small one beneath it.
      // TEXT and IMAGEANDTEXT use only the first. The third text is the extra international line
      // in DIGIT mode and the replacement for the image in IMAGE mode.
      String digit1Text = a.getString(5);
      String digit2Text = a.getString(6);
      String digit3Text = a.getString(0);
      
      // Only the TEXT branch uses this drawable. IMAGE and IMAGEANDTEXT use secondBitmap instead.
      Drawable bitmap = a.getDrawable(2);
      // Scale factor applied to a drawable's intrinsic height. It defaults to 1 when not set.
      Float size = a.getFloat(3, 1);
      Drawable secondBitmap = a.getDrawable(4);
      
      LayoutInflater inflater = (LayoutInflater) getContext()
  	          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
      // The font is loaded from assets on every construction and is applied only to the large text
      // in DIGIT and IMAGEANDTEXT modes.
      Typeface medium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
      
      if(type == DIGIT)
      {
	       	// The property is read once, at construction, so a change to it affects only buttons
	       	// built afterwards.
	       	boolean useInternationalButtons = AndroidSoftphone.getBooleanProperty(
	       			"use_international_dialpad", AppConstants.DEFAULT_USE_INTERNATIOINAL_DIALPAD_BUTTONS);
	      
	      if(useInternationalButtons)
      		layout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_digit_additional, this, true);
	      else
	    	  layout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_digit, this, true);
	  	
    	  TextView topTextView = (TextView) layout.findViewById(R.id.dialpad_button_text_large);
    	  TextView bottomTextView = (TextView) layout.findViewById(R.id.dialpad_button_text_small);
    	  TextView extraTextView = (TextView) layout.findViewById(R.id.dialpad_button_text_additional);
    	  
    	  topTextView.setText(digit1Text);
    	  topTextView.setTypeface(medium);
    	  
    	  bottomTextView.setText(digit2Text);
    	  
    	  if (useInternationalButtons) {
    		  // if digit 3 is null, it indicates this button has nothing to display below the first two.
    		  if (digit3Text != null) extraTextView.setText(digit3Text);
    	  }
      }      	  
      else if(type == TEXT)
      {
	  	layout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_text, this, true);
	  		
	  	TextView textView = (TextView) layout.findViewById(R.id.dialpad_button_text_large);
	  	textView.setVisibility(View.VISIBLE);
	  	textView.setText(digit1Text);
	  		
	  	if(bitmap != null)
	  	{
		  	// The image is drawn square because both sides come from the intrinsic height times
		  	// size. For example, a 40-pixel-high drawable with size 1.5 becomes 60 by 60, and the
		  	// int cast truncates any fraction.
		  	Integer height = (int) (bitmap.getIntrinsicHeight() * size);
		  	Integer width = (int) (bitmap.getIntrinsicHeight() * size);
		  	Bitmap b = ((BitmapDrawable)bitmap).getBitmap();
		  	Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, true);
		  	Drawable d = new BitmapDrawable(getResources(), bitmapResized);
		  	
		  	// The scaled image is set as the left compound drawable, so it sits beside the text.
		  	textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	  	}
      }
      else if(type == IMAGE)
      {
    	  layout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_image, this, true);
    	  
    	  // A non-empty third text replaces the image: the text is shown and the image view is set
    	  // to GONE, so it takes no space. Otherwise the second drawable is scaled and shown.
    	  if(digit3Text != null && digit3Text.length() >  0)
    	  {
    		  TextView textView = (TextView) layout.findViewById(R.id.dialpad_button_text_large);
    		  ImageView iv = (ImageView) layout.findViewById(R.id.dialpad_button_image);
		  	
    		  textView.setText(digit3Text);
    		  textView.setVisibility(View.VISIBLE);
    		  iv.setVisibility(View.GONE);
    	  }
    	  else
    	  {
    		  ImageView iv = (ImageView) layout.findViewById(R.id.dialpad_button_image);
    		  Integer height = (int) (secondBitmap.getIntrinsicHeight() * size);
    		  Integer width = (int) (secondBitmap.getIntrinsicHeight() * size);
    		  Bitmap b = ((BitmapDrawable)secondBitmap).getBitmap();
    		  Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, true);
    		  iv.setImageDrawable(new BitmapDrawable(getResources(), bitmapResized));
    		  iv.setVisibility(View.VISIBLE);
    	  }
      }
      else if(type == IMAGEANDTEXT)
      {
    	  layout = (RelativeLayout) inflater.inflate(R.layout.dialpad_button_text, this, true);
    	  
    	  TextView textView = (TextView) layout.findViewById(R.id.dialpad_button_text_large);
    	  textView.setText(digit1Text);
    	  textView.setTypeface(medium);
    	  
    	  // Without a second drawable, the image view keeps whatever visibility the layout gives
    	  // it.
    	  if(secondBitmap != null)
    	  {
    		  Integer height = (int) (secondBitmap.getIntrinsicHeight() * size);
    		  Integer width = (int) (secondBitmap.getIntrinsicHeight() * size);
    		  Bitmap b = ((BitmapDrawable)secondBitmap).getBitmap();
    		  Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, true);
    		  
    		  ImageView iv = (ImageView) layout.findViewById(R.id.dialpad_button_image);
    		  iv.setImageDrawable(new BitmapDrawable(getResources(), bitmapResized));
    		  iv.setVisibility(View.VISIBLE);
    	  }
      }
      
      // Children lose click and focus handling so that every press lands on this view and reaches
      // its click listener.
      int childCount = layout.getChildCount();
      for(int i = 0; i < childCount; i++)
      {
    	  View view = layout.getChildAt(i);
    	  view.setClickable(false);
    	  view.setFocusable(false);
    	  view.setFocusableInTouchMode(false);
      }
      
      setClickable(true);
      setEnabled(true);
      setFocusable(true);
      // The button can take keyboard focus, but touching it does not move focus onto it.
      setFocusableInTouchMode(false);
      
      // Returns the TypedArray to the shared pool. It must come after the last attribute read.
      a.recycle();
    }
    
    @Override
    public boolean performClick() 
    {
    	return super.performClick();
    }
}
