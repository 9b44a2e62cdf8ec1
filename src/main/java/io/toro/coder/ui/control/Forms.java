package io.toro.coder.ui.control;

import io.toro.coder.ui.util.ActionUtil;

import java.util.stream.Stream;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.osgi.service.event.EventHandler;

/**
 * Builders for tool bars in editor forms, in the style of Controls: each creates the item, hands it
 * to the builder, and adds it.
 */
public final class Forms {

    private Forms() {
    }

    /**
     * The builder fills the manager; the tool bar is then updated to show the items, and the
     * manager is disposed with it.
     */
    public static ToolBar newToolBar(Composite parent, Procedures.Procedure1<? super ToolBarManager> builder) {
        ToolBarManager manager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        ToolBar toolBar = manager.createControl(parent);
        builder.apply(manager);
        manager.update(true);
        // The handlers that enable command items follow the active part, which no command event
        // reports: the items update whenever the workbench asks its own tool items to.
        IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);
        EventHandler update = event -> Stream.of(manager.getItems()).forEach(IContributionItem::update);
        broker.subscribe(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, update);
        toolBar.addDisposeListener(e -> {
            broker.unsubscribe(update);
            manager.dispose();
        });
        return toolBar;
    }

    public static IAction newPushAction(IContributionManager manager, String text,
            Procedures.Procedure1<? super ActionUtil.ActionBuilder> builder) {
        ActionUtil.ActionBuilder actionBuilder = new ActionUtil.ActionBuilder(text);
        builder.apply(actionBuilder);
        IAction action = actionBuilder.build();
        action.setToolTipText(text);
        manager.add(action);
        return action;
    }

    /**
     * A push item of the command: its label, tooltip and image come from the command's contributions
     * unless the builder sets them, and it is enabled while the command has an enabled handler.
     */
    public static CommandContributionItem newPushCommand(IContributionManager manager, String commandId,
            Procedures.Procedure1<? super CommandContributionItemParameter> builder) {
        CommandContributionItemParameter parameter = new CommandContributionItemParameter(PlatformUI.getWorkbench(),
                null, commandId, CommandContributionItem.STYLE_PUSH);
        builder.apply(parameter);
        CommandContributionItem item = new CommandContributionItem(parameter);
        manager.add(item);
        return item;
    }
}
