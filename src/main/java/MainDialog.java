/*
 * Program entry point: applies the system look and feel, stops if MainForm.lockInstance refuses,
 * builds the main form hidden, runs the setup wizard on first start, then sizes, places and
 * possibly shows the form. The -synchonce argument becomes MainForm's sync-and-exit flag.
 */
import Forms.MainForm;
import Forms.WizardMain;

import Syncronization.Settings.Settings;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Arrays;

import javax.swing.UIManager;

public class MainDialog
{
    public static void main(String[] args)
    {
        // use the system look and feel if it is available
        try
        {
            String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
            UIManager.setLookAndFeel(lookAndFeel);
        }
        catch (Exception e)
        {
        }

        if (!MainForm.lockInstance(args))
            return;

        boolean isSyncAndExit = false;
        // The match is exact and case-sensitive; any other argument leaves the flag false.
        if (args != null && Arrays.asList(args).contains("-synchonce"))
            isSyncAndExit = true;

        MainForm mainForm = new MainForm(args, isSyncAndExit);
        mainForm.setVisible(false);

        Settings settings = mainForm.getSettings();
        if (!settings.getIsWizardRan())
        {
            mainForm.enableButtons(false, false);

            WizardMain.showWizard(settings, mainForm);

            // Hide the app during the wizard in order to restore it correctly later
            mainForm.disableDialogWindow();

            mainForm.enableButtons(true, false);
        }

        // sets form location and its size
        mainForm.pack();

        // check the minimum size (width)
        int minWidth = 550;
        // Only the width is raised to 550; the packed height is kept.
        if (mainForm.getWidth() < minWidth)
            mainForm.setSize(minWidth, mainForm.getHeight());

        mainForm.setLocationRelativeTo(null);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // This overrides the centering above and places the form one eighth of the free space from
        // the top-left, e.g. a 1920-pixel-wide screen and a 550-pixel form give x = (1920 - 550) /
        // 8 = 171.
        int x = (screenSize.width - mainForm.getWidth()) / 8;
        int y = (screenSize.height - mainForm.getHeight()) / 8;
        mainForm.setLocation(x, y);
        mainForm.setResizable(false);
        mainForm.setCanBeVisible();

        if (!mainForm.getSettings().getMinimizeOnStart())
            mainForm.setVisible(true);

        mainForm.btnRun.requestFocus();
    }
}
