/*
 * Shows a small fixed-size status window with one centred label, which the launcher rewrites at
 * each stage.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class LauncherGui extends JFrame {

	private JPanel contentPanel;
	private JLabel lblLoading;

	/**
	 * Create the frame.
	 */
	LauncherGui() {
		// Closing this window ends the whole launcher process.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Roat Pkz Launcher");
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		// Centres the 300 by 70 window horizontally and places it about a third of the way down
		// the screen. On a 1920 by 1080 screen it sits at x 810, y 325.
		setBounds((screenSize.width/2)-150, (screenSize.height/3)-35, 300, 70);
		
		lblLoading = new JLabel("Loading...");
		lblLoading.setHorizontalAlignment(SwingConstants.CENTER);
			
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new BorderLayout(0, 0));
		contentPanel.add(lblLoading, BorderLayout.CENTER);

		setContentPane(contentPanel);
		
	}
	
	public void setLoadingText(String text) {
		lblLoading.setText(text);
	}
	

}
