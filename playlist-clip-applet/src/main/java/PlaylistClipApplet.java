/*
 * Shows the status, time and clip table of one of four playlist channels on the host that served
 * the page, and sends playback commands to that host. init builds the Swing components on the
 * event thread, fires two startup requests and starts a timer whose refreshTable task polls every
 * second. Each poll fetches and parses the status page on the timer thread and stores status and
 * time in fields. It then posts a Runnable that refills tableModel and sets highlightedRow, which
 * ColorRenderer reads when painting. Each button click starts a sendURL thread for the current
 * playlistNumber; the arrows cycle that number, and the next poll uses it too.
 */
import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JApplet;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class PlaylistClipApplet extends JApplet {

    /**
     * Header labels applied to tableModel in initComponents; their order matches the row arrays
     * built in the refresh Runnable.
     */
    private String[] columnNames = {"Element #","Clip ID","Title","Start Time","Duration"};
    private ArrayList<PlaylistClip> playlist;
    /**
     * Written by the timer thread after each successful poll and read by the Runnable that thread
     * posts to the event thread.
     */
    private String time;
    private String status;
    private int elementCount;
    private Timer webRefreshTimer;
    /**
     * Five columns to match columnNames; the refresh Runnable clears and refills it on the event
     * thread, and the table redraws from it.
     */
    private DefaultTableModel tableModel = new DefaultTableModel(0,5);
    /**
     * Host of the page's document base; every request URL is built against it.
     */
    private String hostname;
    /**
     * Channel that is shown and commanded, kept in 1..4 by the arrow handlers; polls and button
     * commands read it when they build their URLs, so a change takes effect on the next poll.
     */
    private int playlistNumber = 1;
    /**
     * Model row index that ColorRenderer paints green; it is set on the event thread after each
     * refill, and it is 0 when no clip in the page was flagged, so the first row is then painted.
     */
    private int highlightedRow;
    /**
     * Sent as the ITEMS parameter of the startup request and of every poll.
     */
    private int clipDisplayCount;

    private static final Color highlightColor = new Color(76,240,149);
    private static final int MAXELEMENT = 10000;
    private static final int DEFAULT_CLIP_DISPLAY_COUNT = 10;
    /**
     * Status text that turns the status label red; any other status shows it in dark green.
     */
    private static final String NOT_CUED_STRING = "NOT CUED";

    @Override
    public void init()
    {
        // Must be set before the URLs below are built, since they embed it.
        clipDisplayCount = DEFAULT_CLIP_DISPLAY_COUNT;
        try
        {
            // invokeAndWait blocks until the components exist, so the timer's first Runnable never
            // finds the labels or table unset; a failure here is only printed.
            java.awt.EventQueue.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    initComponents();
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        setSize(296, 111);

        try {
            // A failure only logs the error, and the applet keeps the default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());	//use native look and feel
        }
        catch (Exception e) {
            System.out.println("Error setting native LAF: " + e);
        }

        // Requests go back to the host that served the applet's page.
        hostname = this.getDocumentBase().getHost();		//get host name of applet

        // Two startup requests for playlist 1, each on its own thread with the response ignored,
        // so they may reach the server in either order and init does not wait for them.
        Thread s = new sendURL("http://" + hostname + "/cgi-bin/pls_play_top.cgi?PLS_NUM=1&ITEMS=" + clipDisplayCount);
        s.start();
        s = new sendURL("http://" + hostname + "/cgi-bin/pls_play_bottom.cgi?PLS_NUM=1");
        s.start();

        webRefreshTimer = new Timer();
        // Delay 0 polls at once, then about every 1000 ms; the single Timer thread runs one task
        // at a time, so a slow poll delays the next one rather than overlapping it.
        webRefreshTimer.schedule(new refreshTable(), 0, 1000);

    }

    @Override
    public void destroy()
    {
        // Stops further polls; a poll already running still finishes and may post one last update,
        // and command threads already started are not stopped.
        webRefreshTimer.cancel();
    }

    /**
     * Wraps the table's default Object renderer so that highlightedRow gets highlightColor and
     * every other row is white, whatever the selection state.
     */
    public class ColorRenderer implements TableCellRenderer {

        private TableCellRenderer cellRenderer;

        public ColorRenderer(TableCellRenderer cellRenderer) {
            this.cellRenderer = cellRenderer;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The default renderer hands back the same component for many cells, so the background
            // must be set on every call or one row's colour would carry into the next.
            Component c = cellRenderer.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            // No row sorter is installed, so the view row equals the model row that highlightedRow
            // indexes.
            if (row == highlightedRow)
                c.setBackground(highlightColor);
            else
                c.setBackground(Color.WHITE);
            return c;
        }

    }

    /**
     * Runs once per second on the timer thread; network access and parsing happen here, and all
     * component updates are handed to the event thread.
     */
    class refreshTable extends TimerTask
    {

        ArrayList<PlaylistClip> playlistNew;

        public void run() {
            // A fresh list for each poll, filled by the parser; the posted Runnable reads this
            // field when it runs, not when it is posted.
            playlistNew = new ArrayList<PlaylistClip>();
            try {
                // The constructor connects, reads and parses the whole page before returning, with
                // 500 ms connect and read timeouts, and appends one clip per numbered row to
                // playlistNew.
                PlaylistStatusParser P = new PlaylistStatusParser("http://" + hostname + "/cgi-bin/pls_play_top?PLS_NUM=" + playlistNumber + "&ITEMS=" + clipDisplayCount,playlistNew);
                status = P.getStatus();
                time = P.getTime();
                elementCount = P.getElementCount();
            }
            catch (Exception e) {
                // Any failure (timeout, bad page, parse error) skips the update, so the labels and
                // table keep what the last successful poll showed.
                return;
            }
            
            Runnable r = new Runnable()
            {

                public void run()
                {
                    // Stays 0 when no clip is flagged, which highlights the first row.
                    int highlightedNumber = 0;
                    jLabel2.setText(status);
                    if (status.equals(NOT_CUED_STRING))
                        jLabel2.setForeground(Color.RED);
                    else
                        jLabel2.setForeground(new Color(0,102,0));
                    jLabel3.setText(time);
                    // Clearing and then re-adding rebuilds the table. A flagged clip's index is
                    // the row count just before its row is added; for example, the third clip sees
                    // 2 rows and gets index 2. If several clips are flagged, the last one wins.
                    tableModel.setRowCount(0);
                    for (PlaylistClip c : playlistNew) {
                        if (c.highlight)
                            highlightedNumber = tableModel.getRowCount();
                        tableModel.addRow(new Object[] {c.elementNumber, c.clipId, c.title, c.startTime, c.duration});
                    }
                    // Assigned after the rows exist, so the repaints queued by the model changes
                    // paint the new index.
                    highlightedRow = highlightedNumber;

                }

            };
            // Swing components are only touched on the event thread; invokeLater queues the update
            // without blocking the timer thread.
            SwingUtilities.invokeLater(r);

        }
    }

    /**
     * Fire-and-forget request: each instance opens one connection to path on its own thread, so
     * the caller, often the event thread, never waits on the network.
     */
    class sendURL extends Thread {

        String path;
        /**
         * Applies to both connecting and reading, in milliseconds.
         */
        private static final int URL_TIMEOUT = 500;

        public sendURL(String url) {

            path = url;

        }

        public void run() {

            try {

                URL p = new URL(path);
                URLConnection con = p.openConnection();
                con.setConnectTimeout(URL_TIMEOUT);
                con.setReadTimeout(URL_TIMEOUT);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.connect();
                // The response body is never read; asking for the content type makes the
                // connection send the request and read the response headers.
                con.getContentType();
            }
            catch (Exception e) {
                // Failures, including timeouts, are only printed; nothing is retried or reported
                // to the user.
                e.printStackTrace();
            }

        }

    }


    /** This method is called from within the init() method to
     * initialize the form.
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        channelNumberHeader = new javax.swing.JLabel();
        playButton = new javax.swing.JButton();
        stopButton = new javax.swing.JButton();
        rwdButton = new javax.swing.JButton();
        fwdButton = new javax.swing.JButton();
        leftButton = new javax.swing.JButton();
        rightButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        // Top status strip: jLabel2 shows the playback status and jLabel3 the time, and each
        // successful poll overwrites both; these initial texts show until then.
        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jLabel2.setFont(new java.awt.Font("DialogInput", 1, 12));
        jLabel2.setForeground(new java.awt.Color(0, 102, 0));
        jLabel2.setText("Stopped");

        jLabel3.setFont(new java.awt.Font("DialogInput", 1, 12));
        jLabel3.setForeground(new java.awt.Color(0, 102, 0));
        jLabel3.setText("00:00:00:00");

        // GroupLayout from the org.jdesktop.layout library; each panel and the content pane get
        // their own layout instance.
        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 130, Short.MAX_VALUE)
                .add(jLabel3)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel2)
                .add(jLabel3))
        );

        // Channel header whose text the arrow handlers rewrite to match playlistNumber.
        jPanel2.setBackground(new java.awt.Color(255, 255, 0));
        channelNumberHeader.setFont(new java.awt.Font("DialogInput", 1, 24));
        channelNumberHeader.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        channelNumberHeader.setText("Channel 1");

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(channelNumberHeader, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(channelNumberHeader, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 33, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Each transport button only forwards to a handler that sends its command for the current
        // channel.
        playButton.setText("Play");
        playButton.setFocusPainted(false);
        playButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playButtonActionPerformed(evt);
            }
        });

        stopButton.setText("Stop");
        stopButton.setFocusPainted(false);
        stopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopButtonActionPerformed(evt);
            }
        });

        rwdButton.setText("RWD");
        rwdButton.setFocusPainted(false);
        rwdButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rwdButtonActionPerformed(evt);
            }
        });

        fwdButton.setText("FWD");
        fwdButton.setFocusPainted(false);
        fwdButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fwdButtonActionPerformed(evt);
            }
        });

        // Arrow icons are loaded from the classpath root by resource name.
        leftButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/arrow-left.JPG")));
        leftButton.setBorder(null);
        leftButton.setFocusable(false);
        leftButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                leftButtonActionPerformed(evt);
            }
        });

        rightButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/arrow-right.jpg")));
        rightButton.setBorder(null);
        rightButton.setFocusable(false);
        rightButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rightButtonActionPerformed(evt);
            }
        });

        tableModel.setColumnIdentifiers(columnNames);
        jTable1.setModel(tableModel);
        // DefaultTableModel reports Object as every column's class, so wrapping the Object default
        // renderer colours every cell, including the Integer element numbers.
        jTable1.setDefaultRenderer(Object.class, new ColorRenderer(jTable1.getDefaultRenderer(Object.class)));
        jScrollPane1.setViewportView(jTable1);

        // Content pane, top to bottom: the arrows flanking the channel header, the status strip,
        // the four transport buttons, then the scrolling table.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(leftButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(rightButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(28, Short.MAX_VALUE)
                .add(playButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(stopButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(rwdButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(fwdButton)
                .add(25, 25, 25))
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(leftButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(rightButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel2, 0, 37, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(stopButton)
                    .add(rwdButton)
                    .add(fwdButton)
                    .add(playButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Moves to the next channel, wrapping 4 back to 1; the table keeps the old channel's rows
     * until the next poll, about a second later at most.
     */
    private void rightButtonActionPerformed(java.awt.event.ActionEvent evt) {
        playlistNumber++;
        if (playlistNumber > 4)
            playlistNumber = 1;
        channelNumberHeader.setText("Channel " + playlistNumber);
    }

    /**
     * Sends Fwd_Single for the channel selected at click time; each click starts a new thread, so
     * rapid clicks send overlapping requests.
     */
    private void fwdButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Thread s = new sendURL("http://" + hostname + "/cgi-bin/pls_play_bottom?PLS_NUM=" + playlistNumber + "&CMD=Fwd_Single");
        s.start();
    }
    
    /**
     * Moves to the previous channel, wrapping 1 round to 4.
     */
    private void leftButtonActionPerformed(java.awt.event.ActionEvent evt) {
        playlistNumber--;
        if (playlistNumber < 1)
            playlistNumber = 4;
        channelNumberHeader.setText("Channel " + playlistNumber);
    }

    /**
     * Sends Play_Single for the current channel, like the other transport buttons.
     */
    private void playButtonActionPerformed(java.awt.event.ActionEvent evt) {

        Thread s = new sendURL("http://" + hostname + "/cgi-bin/pls_play_bottom?PLS_NUM=" + playlistNumber + "&CMD=Play_Single");
        s.start();

    }

    /**
     * Sends Stop_Single for the current channel.
     */
    private void stopButtonActionPerformed(java.awt.event.ActionEvent evt) {

        Thread s = new sendURL("http://" + hostname + "/cgi-bin/pls_play_bottom?PLS_NUM=" + playlistNumber + "&CMD=Stop_Single");
        s.start();

    }

    /**
     * Sends Rwd_Single for the current channel.
     */
    private void rwdButtonActionPerformed(java.awt.event.ActionEvent evt) {

        Thread s = new sendURL("http://" + hostname + "/cgi-bin/pls_play_bottom?PLS_NUM=" + playlistNumber + "&CMD=Rwd_Single");
        s.start();

    }


    // Variables declaration
    private javax.swing.JLabel channelNumberHeader;
    /**
     * Status label, which the refresh Runnable colours red for NOT CUED.
     */
    private javax.swing.JLabel jLabel2;
    /**
     * Time label, set to the time text from each poll.
     */
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable1;
    private javax.swing.JButton rwdButton;
    private javax.swing.JButton fwdButton;
    private javax.swing.JButton playButton;
    private javax.swing.JButton rightButton;
    private javax.swing.JButton leftButton;
    private javax.swing.JButton stopButton;
    // End of variables declaration

}
