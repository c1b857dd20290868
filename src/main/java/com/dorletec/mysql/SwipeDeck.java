/*
 * Turns an adapter into a stack of card views inside a FrameLayout, where only the top card takes
 * touches. setAdapter builds all cards at once and binds the top one. A drag moves and tilts that
 * card. A release past the threshold removes it, reports the swipe with its adapter position, and
 * then binds the next card or reports cardsDepleted when none remain.
 */
package com.dorletec.mysql;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 卡片堆：适配器的第一张卡片在最上面，左右拖过阈值即移除
 */
public class SwipeDeck extends FrameLayout {

    public interface SwipeEventCallback {
        void cardSwipedLeft(int position);

        void cardSwipedRight(int position);

        void cardsDepleted();

        void cardActionDown();

        void cardActionUp();
    }

    private SwipeEventCallback eventCallback;
    /**
     * Applied to each card as setAdapter adds it, so setHardwareAccelerationEnabled must be called
     * before setAdapter to affect the cards.
     */
    private int layerType = LAYER_TYPE_NONE;
    /** 最上面一张卡片在适配器中的位置 */
    private int topPosition;
    /**
     * Raw X at ACTION_DOWN; the moves and the release are measured from it.
     */
    private float downX;

    public SwipeDeck(Context context) {
        super(context);
    }

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeDeck(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEventCallback(SwipeEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        layerType = enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE;
        setLayerType(layerType, null);
    }

    public void setAdapter(SwipeDeckAdapter adapter) {
        removeAllViews();
        topPosition = 0;
        // 倒序加入，第一张最后加入从而在最上面
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            // FrameLayout draws later children on top. With 3 items, cards are added for positions
            // 2, 1 and 0, so child index 2, the last child, is position 0.
            View card = adapter.getView(i, null, this);
            card.setLayerType(layerType, null);
            addView(card);
        }
        bindTopCard();
    }

    private void bindTopCard() {
        if (getChildCount() == 0) {
            return;
        }
        // Only the last child gets a listener; the cards below get one only once they become the
        // top card.
        final View card = getChildAt(getChildCount() - 1);
        card.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        if (eventCallback != null) {
                            eventCallback.cardActionDown();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        card.setTranslationX(dx);
                        // The tilt follows the drag: 100 px to the right gives 5 degrees.
                        card.setRotation(dx / 20);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (eventCallback != null) {
                            eventCallback.cardActionUp();
                        }
                        float moved = event.getRawX() - downX;
                        // The larger of a quarter of the deck width and 48 dp. For a deck 1080 px
                        // wide at density 3, that is max(270, 144) = 270 px.
                        float threshold = Math.max(getWidth() / 4f, 48 * getResources().getDisplayMetrics().density);
                        // A cancelled gesture never removes a card; it only snaps back.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(moved) > threshold) {
                            removeTopCard(moved < 0);
                        } else {
                            card.setTranslationX(0);
                            card.setRotation(0);
                        }
                        break;
                    default:
                        break;
                }
                // Returning true keeps the MOVE and UP events coming to this card.
                return true;
            }
        });
    }

    private void removeTopCard(boolean left) {
        removeViewAt(getChildCount() - 1);
        // The post-increment reports the removed card's position: the first swipe gives 0, the
        // next gives 1.
        int position = topPosition++;
        if (eventCallback != null) {
            if (left) {
                eventCallback.cardSwipedLeft(position);
            } else {
                eventCallback.cardSwipedRight(position);
            }
        }
        if (getChildCount() == 0) {
            if (eventCallback != null) {
                eventCallback.cardsDepleted();
            }
        } else {
            bindTopCard();
        }
    }
}
