/*
 * Shared palette and factory helpers that build styled views in code for the app's screens. Colors
 * are fixed ints, and each helper returns a new view or drawable with right-to-left text and a
 * rounded, optionally outlined background.
 */
package ir.pribetra.medicalcouncil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ui {
    public static final int BURG = Color.rgb(123,30,43), BURG_DARK=Color.rgb(92,16,29), BURG2=Color.rgb(151,52,70), GOLD=Color.rgb(204,158,55);
    public static final int BG = Color.rgb(248,244,238), CREAM=Color.rgb(255,249,241), PAPER=Color.rgb(255,253,249), SOFT=Color.rgb(246,238,228);
    public static final int TEXT = Color.rgb(48,37,49), MUTED=Color.rgb(114,101,114), LINE=Color.rgb(231,218,199), GREEN=Color.rgb(15,118,110), RED=Color.rgb(180,35,24);
    private Ui(){}
    /**
     * Scales dp by screen density and rounds; at density 2.625, 14dp is 36.75 and becomes 37px.
     */
    public static int dp(Context c,float v){return Math.round(c.getResources().getDisplayMetrics().density*v);}
    /**
     * A device counts as a tablet when its smallest width is at least 600dp, so rotating it does
     * not change the answer.
     */
    public static boolean tablet(Context c){return c.getResources().getConfiguration().smallestScreenWidthDp>=600;}
    public static GradientDrawable bg(int color,float r){GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(r); return g;}
    /**
     * Argument order is fill color, corner radius, stroke color, stroke width, while setStroke
     * takes the width first.
     */
    public static GradientDrawable bgStroke(int c,float r,int sc,int w){GradientDrawable g=bg(c,r); g.setStroke(w,sc); return g;}
    public static GradientDrawable bgGradient(int a,int b,float r){GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{a,b}); g.setCornerRadius(r); return g;}
    /**
     * Size is in sp, and text is right-aligned RTL with 1.18 line spacing; title, iconButton and
     * linkButton all build on this.
     */
    public static TextView text(Context c,String s,float sp,int color,boolean bold){TextView t=new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.RIGHT); t.setTextDirection(View.TEXT_DIRECTION_RTL); t.setLineSpacing(0,1.18f); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t;}
    public static TextView title(Context c,String s){TextView t=text(c,s,tablet(c)?22:19,TEXT,true); t.setPadding(0,dp(c,8),0,dp(c,8)); return t;}
    /**
     * Primary buttons are white text on a burgundy fill; secondary ones are burgundy text on paper
     * with a light outline.
     */
    public static Button button(Context c,String s,boolean primary){Button b=new Button(c); b.setText(s); b.setTextSize(14); b.setAllCaps(false); b.setTextColor(primary?Color.WHITE:BURG); b.setBackground(bgStroke(primary?BURG:PAPER,dp(c,16),primary?BURG:LINE,dp(c,1))); b.setPadding(dp(c,14),0,dp(c,14),0); b.setMinHeight(dp(c,46)); return b;}
    public static TextView iconButton(Context c,String symbol,float sp){TextView t=text(c,symbol,sp,BURG,true); t.setGravity(Gravity.CENTER); t.setBackground(bgStroke(SOFT,dp(c,18),LINE,dp(c,1))); return t;}
    public static TextView linkButton(Context c,String label){TextView t=text(c,label,13,BURG,true); t.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT); t.setPadding(dp(c,12),0,dp(c,12),0); t.setBackground(bgStroke(Color.TRANSPARENT,dp(c,14),LINE,dp(c,1))); return t;}
    public static LinearLayout card(Context c){LinearLayout l=new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(c,14),dp(c,14),dp(c,14),dp(c,14)); l.setBackground(bgStroke(PAPER,dp(c,20),LINE,dp(c,1))); l.setElevation(dp(c,2)); return l;}
    /**
     * Spacer one pixel wide and h dp tall; it carries its own LayoutParams, so a plain addView
     * keeps that size.
     */
    public static View gap(Context c,int h){View v=new View(c); v.setLayoutParams(new LinearLayout.LayoutParams(1,dp(c,h))); return v;}
    public static LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(w,h);}
    public static LinearLayout.LayoutParams lp(int w,int h,float weight){return new LinearLayout.LayoutParams(w,h,weight);}
    /**
     * Margins change only when the view already has margin-capable params, such as those from lp.
     * A view with no params yet is left untouched.
     */
    public static void margins(View v,int l,int t,int r,int b){ViewGroup.LayoutParams p=v.getLayoutParams(); if(p instanceof ViewGroup.MarginLayoutParams){((ViewGroup.MarginLayoutParams)p).setMargins(l,t,r,b); v.setLayoutParams(p);}}
}
