/*
 * Shows a draggable, animated mouth overlay inside a given FrameLayout. The constructor builds a
 * looping nine-frame lip animation, and create attaches it to a new ImageView and adds that view
 * to the layout. After that, startTalking and stopTalking drive the animation, while move and
 * resize shift or scale the view. create must run before move, resize or any touch, because the
 * ImageView field stays null until then. During a drag, the grab offset is kept in deltaX and
 * deltaY between touch events.
 */
package com.selvoro.inapp.mouth;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Mouth {
    public static final int MOVE_UP = 0;
    public static final int MOVE_DOWN = 1;
    public static final int MOVE_LEFT = 2;
    public static final int MOVE_RIGHT = 3;
    public static final int RESIZE_LARGER = 4;
    public static final int RESIZE_SMALLER = 5;
    private ImageView mouth;
    private Context context;
    private AnimationDrawable mouthAni;
    private FrameLayout parent;
    /**
     * Offset between the touch point and the view's top-left corner while a drag is under way. A
     * deltaX of -1 means no drag is active, so move events are ignored.
     */
    private float deltaX = -1, deltaY = -1;

    public Mouth(Context context, int framelayout) {
        this.context = context;
        // The context is cast to Activity, so passing any other kind of Context throws here.
        parent = (FrameLayout) ((Activity) context).findViewById(framelayout);
        mouthAni = new AnimationDrawable();
        int[] mouthFrames =
                {R.drawable.lip_talk_0, R.drawable.lip_talk_1,
                        R.drawable.lip_talk_2, R.drawable.lip_talk_3,
                        R.drawable.lip_talk_4, R.drawable.lip_talk_5,
                        R.drawable.lip_talk_6, R.drawable.lip_talk_7,
                        R.drawable.lip_talk_8};
        for (int i = 0; i < mouthFrames.length; i++) {
            // Each frame shows for 100 ms, so one pass through the nine frames takes 900 ms.
            // setOneShot(false) below makes it repeat until stopTalking.
            mouthAni.addFrame(this.context.getResources().getDrawable(
                    mouthFrames[i]), 100);
        }

        mouthAni.setOneShot(false);
    }

    public void create() {
        mouth = new ImageView(context);
        mouth.setImageDrawable(mouthAni);

        mouth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch coordinates are relative to the mouth view itself.
                        if (event.getX() >= 0
                                && event.getX() <= mouth.getWidth()
                                && event.getY() >= 0
                                && event.getY() <= mouth.getHeight()) {
                            if (mouth.isShown()) {
                                // Records where inside the view the finger landed, so ACTION_MOVE
                                // keeps that point under the finger instead of snapping the corner
                                // to it.
                                deltaX = event.getX();
                                deltaY = event.getY();
                            }
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        if (mouth.isShown()) {
                            deltaX = -1;
                            deltaY = -1;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Example: with deltaX 30, a move event at x 40 inside a view at x 100
                        // places the view at x 110.
                        if (mouth.isShown() && deltaX != -1) {
                            mouth.setX(mouth.getX() + event.getX() - deltaX);
                            mouth.setY(mouth.getY() + event.getY() - deltaY);
                        }
                        break;

                    default:
                        break;
                }

                // Returning true consumes every event, so the view keeps receiving the MOVE and UP
                // events of the same gesture.
                return true;
            }
        });

        parent.addView(mouth);
    }

    public void startTalking() {
        // The isRunning checks make repeated calls harmless, because start and stop are issued
        // only on an actual change of state.
        if (!mouthAni.isRunning()) {
            mouthAni.start();
        }
    }

    public void stopTalking() {
        if (mouthAni.isRunning()) {
            mouthAni.stop();
        }
    }

    public void move(int direction) {
        // Each call shifts the view by 10 pixels, and an unknown direction does nothing.
        float increment = 10;
        switch (direction) {
            case MOVE_UP:
                mouth.setY(mouth.getY() - increment);
                break;
            case MOVE_DOWN:
                mouth.setY(mouth.getY() + increment);
                break;
            case MOVE_LEFT:
                mouth.setX(mouth.getX() - increment);
                break;
            case MOVE_RIGHT:
                mouth.setX(mouth.getX() + increment);
                break;
            default:
                break;
        }
    }

    public void resize(int size) {
        float increment = .1f;
        int oldWidth = mouth.getWidth();
        int oldHeight = mouth.getHeight();
        // Shrinking multiplies by 0.9 and growing multiplies by 1/0.9, so the two undo each other
        // apart from int truncation. A 200-pixel width becomes 180 or 222, and shrinking 222 gives
        // 199. Any value other than RESIZE_SMALLER grows the view.
        int newWidth = (int) ((size == RESIZE_SMALLER ? 1 - increment : 1 / (1 - increment)) * oldWidth);
        int newHeight = (int) ((size == RESIZE_SMALLER ? 1 - increment : 1 / (1 - increment)) * oldHeight);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
        mouth.setLayoutParams(params);

        // Shifting by half the size change keeps the centre in place: going from 200 to 180 moves
        // x right by 10, and going from 200 to 222 moves it left by 11.
        mouth.setX(mouth.getX() + (oldWidth - newWidth) / 2);
        mouth.setY(mouth.getY() + (oldHeight - newHeight) / 2);
    }

    private static void logMessage(String msg) {
        logMessage("Mouth", msg);
    }

    private static void logMessage(String tag, String msg) {
        final boolean DEBUG = true;

        if (DEBUG) {
            // Each line of a multi-line message is printed separately, so every line carries the
            // tag prefix.
            if (msg.indexOf("\n") > -1) {
                String[] lines = msg.split("\n");

                for (int i = 0; i < lines.length; ++i) {
                    System.out.println("[" + tag + "] " + lines[i]);
                }
            } else {
                System.out.println("[" + tag + "] " + msg);
            }
        }
    }
}
