package es.udc.tic.rnasa.sigaim_transcriptor.client.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * JPanel shown to the user when he wants to configure a custom IP address and port that will be
 * used to connect to an specific server.
 * 
 *
 */
class IpAddressPane extends JDialog {

	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The default address and port (on load).
	 */
	private InetSocketAddress defaultAddress;
	
	/**
	 * Label for the IP address text field component.
	 */
	private JLabel lblIP;
	
	/**
	 * Formatted text field for inserting the desired IP address.
	 */
	private JFormattedTextField fTextFieldIP;
	
	/**
	 * Label for the port text field component.
	 */
	private JLabel lblPort;
	
	/**
	 * Formatted text field for inserting the desired port.
	 */
	private JFormattedTextField fTextFieldPort;
	
	/**
	 * Button that closes the dialog.
	 */
	private JButton btnOK;
	
	/**
	 * Button that resets the text fields to the configuration on load.
	 */
	private JButton btnReset;
	
	/**
	 * Constructor that creates the dialog for selecting the desired IP address and port.
	 * @param frame Parent frame.
	 * @param modal Modal option.
	 * @param defaultAddress Default socket address (IP and port)
	 */
	public IpAddressPane(Frame frame, boolean modal, InetSocketAddress defaultAddress) {

		// The modal argument is overridden below, since setModal(true) always makes the dialog
		// modal.
		super(frame, modal);
		
		this.defaultAddress = defaultAddress;
				
		setLocationByPlatform(true);
		setModal(true);		
		setResizable(false);
        
		// Three columns with the middle one growing and centred, and eight rows; all components
		// sit in column 1, rows 2 and 6.
		getContentPane().setLayout(new MigLayout("", "[][grow,center][]", "[][][center][][][][][]"));
		
        lblIP = new JLabel("IP");
        // "flowx" makes cell 1 2 lay out horizontally, so label, IP field, port label and port
        // field share one row in add order.
        getContentPane().add(lblIP, "flowx,cell 1 2,alignx trailing");
		
		fTextFieldIP = new JFormattedTextField();
		lblIP.setLabelFor(fTextFieldIP);
		// defaultAddress must be non-null; getHostString() gives the name or literal as given,
		// without a reverse lookup.
		fTextFieldIP.setText(defaultAddress.getHostString());
		fTextFieldIP.setColumns(15);
		getContentPane().add(fTextFieldIP, "cell 1 2,growx");
		
		lblPort = new JLabel("Port");
		lblPort.setToolTipText("select a port in range [1024-65535]");
		getContentPane().add(lblPort, "cell 1 2");
		
		fTextFieldPort = new JFormattedTextField();
		fTextFieldPort.setText(Integer.toString(defaultAddress.getPort()));
		fTextFieldPort.setColumns(5);
		getContentPane().add(fTextFieldPort, "cell 1 2,growx");
		
		this.btnOK = new JButton("Ok");
		this.btnOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// OK only hides the dialog; because it is modal, the caller of setVisible(true)
				// then resumes and reads getIpAddress().
				IpAddressPane.this.setVisible(false);
			}
		});
		getContentPane().add(this.btnOK, "flowx,cell 1 6");
		
		this.btnReset = new JButton("Reset");
		this.btnReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {				
				// Reset restores the constructor's address, not any value set later through
				// setIpAddress().
				fTextFieldIP.setText(IpAddressPane.this.defaultAddress.getHostString());
				fTextFieldPort.setText(Integer.toString(IpAddressPane.this.defaultAddress.getPort()));
			}
        });
		getContentPane().add(this.btnReset, "cell 1 6");
		
		// With DO_NOTHING_ON_CLOSE and a listener that only calls super, the window close button
		// leaves the dialog open; OK is the way out.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() { 
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
			}			
		});
	}
	
	/**
	 * Get an IP, Port socket address from the user input using this dialog.
	 * @return Remote node socket address (IP and port).
	 * @throws UnknownHostException If the host name cannot be resolved.
	 */
	public InetSocketAddress getIpAddress() throws UnknownHostException {
		
		// An empty port gives 0; non-numeric text throws NumberFormatException, and a value above
		// 65535 makes the InetSocketAddress constructor throw IllegalArgumentException.
		int port = this.fTextFieldPort.getText().isEmpty() ? 0 : Integer.parseInt(this.fTextFieldPort.getText());
		// Empty text falls back to loopback; otherwise getByName() may do a DNS lookup and throws
		// UnknownHostException if it fails.
		InetAddress host = this.fTextFieldIP.getText().isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(this.fTextFieldIP.getText());	
		return new InetSocketAddress(host, port);
	}
	
	/**
	 * Set the IP address and port that will be shown when the dialog is prompted.
	 * @param ipAddress Remote node socket address (IP and port).
	 */
	public void setIpAddress(InetSocketAddress ipAddress) {
		// A null address shows port 0 and the loopback address in numeric form.
		this.fTextFieldPort.setText(ipAddress == null ? Integer.toString(0) : Integer.toString(ipAddress.getPort()));
		this.fTextFieldIP.setText(ipAddress == null ? InetAddress.getLoopbackAddress().getHostAddress() : ipAddress.getHostString() );
	}
}
