package com.company.izpack.panels;

import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.installer.ProcessPanelWorker;
import com.quabelor.installer.util.DatabaseCleanup;
import com.quabelor.installer.util.DatabaseType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Runs the processing jobs through ProcessPanelWorker and shows progress. The worker reports back
 * through the AbstractUIProcessHandler callbacks on this panel.
 */
public class ProcessPanel extends IzPanel implements AbstractUIProcessHandler
{
   private static final long serialVersionUID = 3258417209583155251L;

   protected JLabel processLabel;

   protected JProgressBar overallProgressBar;

   private boolean validated = false;

   /** my thread factory */
   private ProcessPanelWorker worker;

   /** number of jobs */
   private int noOfJobs = 0;

   /** current job */
   private int currentJob = 0;

   /** output pane */
   private JTextArea outputPane;

   /**
    * This is static, so it outlives the instance. After a successful run, activating any
    * ProcessPanel again does not restart the worker.
    */
   private static boolean finishedWork = false;

   /**
    * The constructor.
    *
    * @param parent Parent window
    * @param idata Installation specific data
    * @throws IOException if the worker cannot be created
    */
   public ProcessPanel(InstallerFrame parent, InstallData idata) throws IOException
   {
      super(parent, idata);
      // The worker is created before the layout and gets this panel as its handler.
      this.worker = new ProcessPanelWorker(idata, this);

      // At first we just create all layout components and add them to
      // the panel.

      // The heading label.
      JLabel heading = new JLabel();
      Font font = heading.getFont();
      // The heading is bold at twice the label's default font size.
      font = font.deriveFont(Font.BOLD,font.getSize() * 2.0f);

      heading.setFont(font);
      heading.setHorizontalAlignment(SwingConstants.CENTER);
      heading.setText(parent.langpack.getString("ProcessPanel.heading"));
      heading.setVerticalAlignment(SwingConstants.TOP);

      // We initialize our layout.
      BorderLayout layout = new BorderLayout();
      layout.setHgap(2);
      layout.setVgap(2);
      this.setLayout(layout);

      // We add the heading
      this.add(heading, BorderLayout.NORTH);

      // What we need also is a sub panel.
      JPanel subpanel = new JPanel();
      subpanel.setAlignmentX(0.5f);
      subpanel.setLayout(new BoxLayout(subpanel, BoxLayout.Y_AXIS));

      // The action label.
      this.processLabel = new JLabel();
      this.processLabel.setAlignmentX(0.5f);
      this.processLabel.setText(" ");
      subpanel.add(this.processLabel);

      // Overall progress bar
      this.overallProgressBar = new JProgressBar();
      this.overallProgressBar.setAlignmentX(0.5f);
      this.overallProgressBar.setStringPainted(true);
      subpanel.add(this.overallProgressBar);

      outputPane = new JTextArea();
      outputPane.setEditable(false);
      JScrollPane outputScrollPane = new JScrollPane(outputPane);
      subpanel.add(outputScrollPane);

      // At least we add the subpanel to the panel.
      this.add(subpanel, BorderLayout.CENTER);


   }

   /**
    * Whether the processing has finished.
    *
    * @return true once processing has finished
    */
   public boolean isValidated()
   {
      return validated;
   }

   /**
    * Starts the processing.
    *
    * @param no_of_jobs The number of jobs witch will be processed.
    */
   public void startProcessing(int no_of_jobs)
   {
      this.noOfJobs = no_of_jobs;
      this.overallProgressBar.setMaximum(no_of_jobs);
      // The bar stays indeterminate until finishProcessing turns it off. Its maximum is the job
      // count, so the last setValue reads as full.
      this.overallProgressBar.setIndeterminate(true);
      parent.lockPrevButton();
   }

   /**
    * Indicates the current process as finished.
    *
    * @param unlockPrev The previous button unlock state.
    * @param unlockNext The next button unlock state.
    */
   public void finishProcessing(boolean unlockPrev, boolean unlockNext)
   {
      this.overallProgressBar.setIndeterminate(false);
      String no_of_jobs = Integer.toString(this.noOfJobs);
      // The total is always shown twice, e.g. 5 jobs give "5 / 5", whatever currentJob reached.
      this.overallProgressBar.setString(no_of_jobs + " / " + no_of_jobs);
      this.processLabel.setText(this.parent.langpack.getString("ProcessPanel.finishProcessing"));
      this.processLabel.setFont(this.processLabel.getFont().deriveFont(Font.BOLD));
      this.validated = true;

      // The result is recorded before the button logic, so a failed run can still force unlockNext
      // off.
      this.idata.installSuccess = this.worker.getResult();

      // A failed run tries the database cleanup and keeps Next locked regardless of the caller's
      // request.
      if(!worker.getResult())
      {
          cleanupFailedInstallation();
          unlockNext = false;
      }

      // The previous button stays locked.
      if (this.idata.panels.indexOf(this) != (this.idata.panels.size() - 1))
      {
         if (unlockNext) parent.unlockNextButton();
      }
      
      // Only a successful result keeps panelActivate from starting the worker again.
      finishedWork = idata.installSuccess;
   }

   /**
    * Try to clean up the databases if the installation failed ONLY if it's a fresh install (no user was
    * Chosen in the installer)
    */
   public void cleanupFailedInstallation()
   {
       // Cleanup runs only when the output contains "License Failure" and db_user_exists is unset
       // or anything but "true".
       if (outputPane.getText().contains("License Failure")
               && (this.idata.getVariable("db_user_exists") == null || !this.idata.getVariable("db_user_exists").equals("true")))
       {
           DatabaseCleanup cleanup = new DatabaseCleanup();
           // db_type is upper-cased to match a DatabaseType constant name. An unknown name throws
           // IllegalArgumentException before the try.
           DatabaseType database = DatabaseType.valueOf(this.idata.getVariable("db_type").toUpperCase());
           String dbaUrl = this.idata.getVariable("dba_url");
           String dbaUser = this.idata.getVariable("dba_user");
           String dbaPass = this.idata.getVariable("dba_pass");
           String user = this.idata.getVariable("db_user");

           try
           {
               logOutput("Please wait while we cleanup your database...", true);
               cleanup.dropDatabase(database, dbaUrl, dbaUser, dbaPass, user);
               logOutput("Successfully dropped the database to allow for a fresh installation.", false);
               logOutput("Please quit, remove the invalid installation directory, and try the installation again.", false);
           }
           catch (Exception e)
           {
               logOutput("Failed to cleanup corrupted database. You will have to manually drop it.", true);
               e.printStackTrace();
           }
       }
   }

   /**
    * Displays the given message at the end of the already present text,
    * and append a newline character.
    *
    * @param message the message to append
    */
   public void logOutput(final String message, boolean stderr)
   {
      // The stderr flag is ignored, and both kinds of message go to the same pane.
      outputPane.append(message + '\n');
      // Make sure the last line is always visible.
      SwingUtilities.invokeLater(new Runnable()
      {   // invokeLater because the scrollpane's viewport's size
         // won't be changed immediately
         public void run()
         {
            outputPane.setCaretPosition(outputPane.getText().length());
         }
      });
   }

   /**
    * Starts the given job.
    *
    * @param jobName Name of the given job.
    */
   public void startProcess(String jobName)
   {
      this.processLabel.setText(jobName);
      // currentJob counts started jobs; for example, the third of 5 shows "3 / 5".
      this.currentJob++;
      this.overallProgressBar.setValue(this.currentJob);
      String no_of_jobs_str = Integer.toString(this.currentJob) + " / "
              + Integer.toString(this.noOfJobs);
      this.overallProgressBar.setString(no_of_jobs_str);
   }

   /** Finishes the current job. */
   public void finishProcess()
   {
      // Nothing to do when a single job finishes.
   }

   /** Notifies the panel view that it's time to indicate his busyness. */
   public void panelActivate()
   {
      Dimension dim = parent.getPanelsContainerSize();
      // The width becomes three quarters of the container, e.g. 800 becomes 600, and the height is
      // fixed at 150.
      dim.width -= dim.width / 4;
      dim.height = 150;
      this.setMinimumSize(dim);
      this.setMaximumSize(dim);
      this.setPreferredSize(dim);
      parent.lockNextButton();
      // The counter is reset so that a re-entered panel counts from 1 again.
      currentJob = 0;
      if(!finishedWork) worker.startThread();
   }

   /**
    * Adds nothing to the automation XML.
    *
    * @param panelRoot The XML root of this panel.
    */
   public void makeXMLData(IXMLElement panelRoot)
   {
       // We do nothing
   }


}
