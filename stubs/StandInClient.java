// Stand-in for the game client, which can't be had here: one window that lists the JVM options
// it was started with, so a person can see what the launcher passed. stubs/serve.sh builds it
// into stubs/www/client.jar.
import java.lang.management.ManagementFactory;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class StandInClient {

	public static void main(String[] args) {
		JFrame frame = new JFrame("Client (stand-in)");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new JScrollPane(new JList<>(ManagementFactory.getRuntimeMXBean().getInputArguments().toArray(new String[0]))));
		frame.pack();
		frame.setVisible(true);
	}

}
