// Stand-in for the Cocos2d-x engine's Cocos2dxActivity. No engine is present: nothing renders,
// and the container set by setContainer only gets a text saying so.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class Cocos2dxActivity extends Activity {

    private int containerId;

    /**
     * Sets the view the engine's view goes into. Subclasses call it before onCreate.
     */
    public void setContainer(int viewId) {
        containerId = viewId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike the engine's onCreate, which builds its own GL surface view and sets it as
        // content, this stub sets no content view.
        ViewGroup container = containerId == 0 ? null : findViewById(containerId);
        if (container != null) {
            TextView placeholder = new TextView(this);
            placeholder.setText("Game engine not present");
            placeholder.setGravity(Gravity.CENTER);
            container.addView(placeholder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Called by the engine with an event type and its data. Nothing here calls it.
     */
    public void showDialog(String type, String data) {
    }
}
