/*
 * Closes an AdDialogView when run: it dismisses the enclosing AdContainer, if there is one, then
 * reports the close type to the callback. Any exception is printed and swallowed, so the callback
 * is skipped if the dismiss throws.
 */
package com.tnkfactory.ad.pub;

public final class CloseRunnable implements Runnable {

    public final AdDialogView owner;
    public final int closeType;

    public CloseRunnable(final AdDialogView owner, final int closeType) {
        this.owner = owner;
        this.closeType = closeType;
    }

    @Override
    public final void run() {

        try {
            final AdContainer container = AdDialogView.findContainer(owner.getParent());
            if (container != null) {
                container.dismiss();
            }

            final AdCallback callback = owner.callback;
            if (callback != null) {
                callback.onClose(closeType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
