package com.elvovia.ad;

import com.elvovia.ad.internal.CustomLayoutActionListener;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;

/**
 * Carries out the actions of an inline custom layout on its controller. Switches on the action
 * type's ordinal, like FullScreenAdController.onAction.
 */
public class ContainerListener implements CustomLayoutActionListener {
    public final AdController controller;

    public ContainerListener(AdController controller) {
        this.controller = controller;
    }

    @Override
    public void onAction(CustomLayoutAction action, int position) {
        switch (action.type.ordinal()) {
            case 1:
                this.controller.onHostResume();
                break;
            case 2:
                this.controller.onClick();
                break;
            case 3:
                this.controller.enterFullScreen(null, position);
                break;
            case 4:
                this.controller.setSoundOn(!this.controller.isSoundOn());
                break;
            case 5:
                this.controller.onReplay();
                break;
            case 6:
                this.controller.onClose();
                break;
            case 7:
                if (action.url != null) {
                    this.controller.openUrl(action.url);
                }
                break;
            default:
                break;
        }
    }
}
