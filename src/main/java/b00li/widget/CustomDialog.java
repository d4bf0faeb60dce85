package b00li.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * A dialog showing one layout, with or without a title bar. {@link #showModal()} blocks until the
 * dialog is hidden or dismissed.
 */
public class CustomDialog extends Dialog {
    /** When set, the screen behind the dialog is not dimmed. */
    public boolean noDIM = false;

    private final View _content;

    public CustomDialog(Context context, int layout, boolean withTitle) {
        super(context);
        if (!withTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(layout);
        _content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The root of the inflated layout. */
    public View getContentView() {
        return _content;
    }

    @Override
    public void show() {
        if (noDIM) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        super.show();
    }

    /**
     * Shows the dialog and runs the main thread's messages here until it is hidden or dismissed.
     * The messages are taken from the queue directly (MessageQueue.next, hidden API) rather than
     * by a nested Looper.loop, which could only be left by quitting the looper.
     */
    public void showModal() {
        show();
        try {
            Method next = MessageQueue.class.getDeclaredMethod("next");
            next.setAccessible(true);
            Method recycle = Message.class.getDeclaredMethod("recycleUnchecked");
            recycle.setAccessible(true);
            MessageQueue queue = Looper.myQueue();
            while (isShowing()) {
                Message msg = (Message) next.invoke(queue);
                if (msg == null) {
                    return; // the looper is quitting
                }
                msg.getTarget().dispatchMessage(msg);
                recycle.invoke(msg);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
