/*
 * Hosts a DoodleView and turns button clicks into brush changes. onCreateView inflates the layout
 * and keeps the DoodleView, which every other method uses, so they all need onCreateView to have
 * run first. onClick dispatches on the view id: color and eraser buttons set the brush color and
 * move the highlight through updateColorSelection, while the other buttons clear, resize the brush
 * or undo. getDoodle renders the current drawing into a new bitmap.
 */
package com.norraria.lib.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norraria.lib.R;
import com.norraria.lib.view.DoodleView;

/**
 *
 * Fragment for handling user input for Doodler.
 *
 */
public class DoodlerFragment extends BaseFragment {

    /**
     * The buttons that can hold the highlight; clear, fat, thin and undo are left out because they
     * do not change the selected color.
     */
    private int[] buttonIDs = new int[]{
            R.id.btn_doodle_blue,
            R.id.btn_doodle_red, R.id.btn_doodle_green,
            R.id.btn_doodle_yellow,
            R.id.btn_doodle_black,
            R.id.btn_doodle_eraser};

    private DoodleView mDoodleView;

    public DoodlerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_doodle, container, false);
        mDoodleView = (DoodleView)v.findViewById(R.id.doodle_view);
        return v;
    }

    public Bitmap getDoodle() {
        // The bitmap matches the view's current size at four bytes per pixel, so 400x300 takes
        // 480000 bytes; createBitmap throws for a zero width or height, so the view must already
        // be laid out.
        Bitmap b = Bitmap.createBitmap(mDoodleView.getWidth(), mDoodleView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        mDoodleView.draw(c);
        return b;
    }

    @Override
    public void onResume() {
        super.onResume();
        // red is chosen by default
        onClick(getView().findViewById(R.id.btn_doodle_red));
    }

    /**
     * Walks the listed buttons, giving the chosen one a translucent dark background and every
     * other one a transparent background; ids not present in the layout are skipped.
     */
    private void updateColorSelection(int chosenButtonID) {
        // highlight active brush color
        for (int i = 0; i < buttonIDs.length; i++) {
            int btnId = buttonIDs[i];
            ImageButton btn = (ImageButton)getView().findViewById(btnId);

            if (btn != null) {
                if (btnId == chosenButtonID) {
                    // highlight
                    btn.setBackgroundColor(0x55000000);
                } else {
                    btn.setBackgroundColor(0x00000000);
                }
            }
        }
    }

    /**
     * Only ids listed here act; the eraser works by painting white.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.btn_doodle_blue) {
            updateColorSelection(v.getId());
            mDoodleView.setBrushColor(Color.BLUE);
        } else if (v.getId() == R.id.btn_doodle_red) {
            updateColorSelection(v.getId());
            mDoodleView.setBrushColor(Color.RED);
        } else if (v.getId() == R.id.btn_doodle_green) {
            updateColorSelection(v.getId());
            mDoodleView.setBrushColor(Color.GREEN);
        } else if (v.getId() == R.id.btn_doodle_yellow) {
            updateColorSelection(v.getId());
            mDoodleView.setBrushColor(Color.YELLOW);
        } else if (v.getId() == R.id.btn_doodle_black) {
            updateColorSelection(v.getId());
            mDoodleView.setBrushColor(Color.BLACK);
        } else if (v.getId() == R.id.btn_doodle_clear) {
            mDoodleView.clear();
        } else if (v.getId() == R.id.btn_doodle_eraser) {
            updateColorSelection(v.getId());
            mDoodleView.setBrushColor(Color.WHITE);
        } else if (v.getId() == R.id.btn_doodle_fat) {
            // Each fat or thin click changes the width by 5, so a width of 10 becomes 15 or 5.
            mDoodleView.setBrushWidth(mDoodleView.getBrushWidth() + 5);
        } else if (v.getId() == R.id.btn_doodle_thin) {
            mDoodleView.setBrushWidth(mDoodleView.getBrushWidth() - 5);
        } else if (v.getId() == R.id.btn_doodle_undo) {
            mDoodleView.undo();
        }
    }
}
