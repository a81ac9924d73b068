/*
 * Runs a serial link procedure on one gnu.io serial port, using a single thread that the
 * constructor starts. The thread runs a state machine in run. To send, it takes a queued telegram,
 * writes STX and waits for a DLE, then writes the data with each DLE doubled, followed by DLE ETX
 * and an XOR check byte, and waits for a final DLE. It receives the partner's telegrams the same
 * way from the other side. Callers pass data to sendData, which queues it and wakes the thread;
 * results come back as J3964REvent objects through registered J3964RListener instances and an
 * optional per-telegram J3964RNextInDataListener. Each protocol step runs while holding this
 * object's monitor, which guards the queue, the listener list and the port parameters, and close
 * must be called to stop the thread and release the port.
 */
package de.prilalio.serial.j3964r;

import de.prilalio.serial.util.Queue;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * Übertragungsprozedur 3964R auf einer seriellen Schnittstelle.
 */
public class J3964R extends Thread implements SerialPortEventListener
{
	/**
	 * The port opened by the constructor and released by close; getSpeed reads it without the
	 * monitor, while setSpeed changes it under the monitor.
	 */
	private SerialPort myComPort;
	/**
	 * Written only by the protocol thread in run, and every write is followed by flush, so each
	 * control byte is on the line before the thread starts timing the partner's answer.
	 */
	private OutputStream myOutStream;
	/**
	 * Read only in run, and read() is called only after available() has reported a byte, so a step
	 * never sits blocked on the port and the loop keeps checking its timers and the interrupt
	 * flag.
	 */
	private InputStream myInStream;

	/**
	 * Listeners that are told about each successful or cancelled send through dataSend and about
	 * each good received telegram through dataReceived; add and remove need the monitor, so the
	 * Vector cannot change while run walks it.
	 */
	private Vector myListeners;
	/**
	 * Holds the QueueData entries added by sendData; the idle state takes one out only when no
	 * earlier telegram is still pending in byteObjects.
	 */
	private Queue myDataQueue;

	/**
	 * Control bytes of the framing: STX asks to send, DLE answers positively and also opens the
	 * DLE ETX trailer, and NAK rejects.
	 */
	public static final byte STX=0x02;
	public static final byte DLE=0x10;
	public static final byte ETX=0x03;
	public static final byte NAK=0x15;
	
	/**
	 * Timeouts in milliseconds. They are static and read again at every use, so a change applies
	 * at once to all instances, including threads already running. QVZ bounds the wait for the
	 * partner's answer to our STX or data, and for the first data byte after our DLE. ZVZ bounds
	 * the gap between received bytes and is the pause after a received STX or NAK. RVZ is the
	 * quiet time after a finished or cancelled send before the next STX.
	 */
	public static long QVZ=2000;
	public static long ZVZ=180;
	public static long RVZ=3000;
	/**
	 * Selects the retry mode for both directions. When true, a failed send goes back to idle and
	 * starts over with a new STX, and a rejected receive waits for a new STX. When false, data are
	 * rewritten without an STX through states 15 and 16, and the receiver stays ready for repeated
	 * data until its sixth NAK.
	 */
	public static boolean STXafterNAK=true;
	/**
	 * When true, run prints every step to System.out with date, milliseconds, port name and the
	 * bytes sent or received.
	 */
	public static boolean trace=false;

	// aktueller Zustand des Protokoll-Automaten
	private int myZustand;

	// Zufallszahlen für die Wartezeit bei einem Initialisierungskonflikt
	private Random myZufallsZahlGenerator;
	
	// Name der COM-Schnittstelle
	private String myPortName;
	
	private static boolean init=false;

	/**
	 * Ich initialisiere neue Instanzen der Klasse.
	 * an Port:<code>portname</code><br>
	 * mit rate:<code>rate</code><br>
	 * Default-Parameter:<br>
	 * 	   Baudrate: jede beliebige, die scheinbar vom System unterstüzt wird
	 *	   Data-Bits: 8
	 *	   Stop-Bits: 1
	 *	   Parity: keine
	 * * @param portname		String: z.B. "COM1", "COM2"... wird von <code>getPortNames</code> geliefert
	 * @param rate			int: Baudrate in Bits per Second
	 * @exception			PortInUseException
	 */
	public J3964R(String portname,int rate) throws PortInUseException
	{
		// Delegates with 8 data bits, stop bit value 1 and no parity; a baud rate the driver
		// rejects ends the VM inside the delegated constructor.
		this(portname,rate,8,1,SerialPort.PARITY_NONE);
	}

	/**
	 * Ich initialisiere neue Instanzen der Klasse.
	 * an Port:<code>portname</code><br>
	 * mit rate:<code>rate</code><br>
	 * und mit DataListener <code>rl</code><br>
	 * Default-Parameter:<br>
	 * 	   Baudrate: jede beliebige, die scheinbar vom System unterstüzt wird
	 *	   Data-Bits: 8
	 *	   Stop-Bits: 1
	 *	   Parity: keine
	 * * @param portname		String: z.B. "COM1", "COM2"... wird von <code>getPortNames</code> geliefert
	 * @param rate			int: Baudrate in Bits per Second
	 * @exception			PortInUseException
	 */
	public J3964R(String portname,int rate,J3964RListener rl) throws PortInUseException
	{
		// The delegated constructor has already called start, so the protocol thread is running
		// before rl is added, and events raised in between do not reach rl.
		this(portname,rate);
		addJ3964RListener(rl);
	}
	
	/**
	 * Ich initialisiere neue Instanzen der Klasse.
	 * an Port:<code>portname</code><br>
	 * mit rate:<code>baudrate</code><br>
	 * und den weiteren angegebenen Paramtern
	 * * @param portname		String: z.B. "COM1", "COM2"... wird von <code>getPortNames</code> geliefert
	 * @param baudrate		int: Baudrate in Bits per Second
	 * @param databit		int: Anzahl der Datenbits
	 * @param stopbit		int: Bitbreite des Stop-Bits
	 * @param parity		int: Art der Parität - gerade, ungerade, keine
	 * @exception			PortInUseException
	 */
	public J3964R(String portname,int baudrate,int databit,int stopbit,int parity) throws PortInUseException
	{
		// The class object is looked up once and kept in ourClass; it serves as the lock for the
		// construction block below and supplies the name printed in trace lines.
		try
		{
			if (ourClass==null)
				ourClass=Class.forName("de.prilalio.serial.j3964r.J3964R");
		}
		catch (ClassNotFoundException cnfe)
		{
			System.out.println(cnfe.toString());
			System.out.println("Konnte mich selber nicht finden?!");
			System.out.println("Class: Rk512toS7");
			System.exit(-1);
		}

		// Construction of all instances is serialized on the class object, so two constructors
		// never check and open ports at the same time; start is called only after this block has
		// ended.
		synchronized (ourClass)
		{
			if (!init)
			{
				init=true;
			}
			
			this.myPortName=portname;
			myZufallsZahlGenerator=new Random();
			// State 0 is the idle state of run, where the new thread begins.
			myZustand=0;
	
			// Each instance gets its own listener list and send queue; only the timeouts and flags
			// are shared.
			myListeners=new Vector();
			myDataQueue=new Queue();
	
			// test ob port verfügbar ist
			boolean ok=false;
			// getPortNames lists serial ports only, so a name that belongs to a port of another
			// type counts as missing.
			Enumeration en=getPortNames();
			while (en.hasMoreElements())
			{
			 	if (en.nextElement().toString().equals(portname))
			 	{
			 		ok=true;
			 		break;
			 	}
			}
			// For an unknown name, the available serial port names are printed as a hint and the
			// whole VM exits, so the constructor does not return in that case.
			if (!ok)
			{
				// bestimme vorhandene Ports
				en=getPortNames();
				if (en.hasMoreElements())
				{
					portname=en.nextElement().toString();
					System.out.print("Port not AVAILABLE ! Try: '"+portname+"'");
				
					while (en.hasMoreElements())
					{
						System.out.print(" or '"+en.nextElement()+"'");
					}
				}
				else
					System.out.println("No Port AVAILABLE !");
			
				System.exit(-1);
			}
		
			CommPortIdentifier comPortIdentifier=null;
			try
			{
				// Looked up by the name that passed the check above; a failure here also ends the
				// VM.
				comPortIdentifier= CommPortIdentifier.getPortIdentifier(portname);
			}
			catch (NoSuchPortException nspe)
			{
				System.out.println(nspe.toString());
				System.exit(-1);
			}

			// Opens the port under the owner name J3964R and waits up to 10000 ms for another
			// owner to release it; PortInUseException is the only failure handed to the caller
			// instead of ending the VM.
			myComPort=(SerialPort)comPortIdentifier.open("J3964R",10000);
			try
			{
				// Rejected parameters, such as a baud rate the driver does not support, end the VM
				// after the rate is printed.
				myComPort.setSerialPortParams(baudrate,databit,stopbit,parity);
			}
			catch (UnsupportedCommOperationException ucoe)
			{
				System.out.println("Wrong parameter? baudrate:"+baudrate);
				System.out.println("Look at gnu.io.SerialPort...!");
				System.out.println(ucoe.toString());
				System.exit(-1);
			}

			try
			{
				// Registers serialEvent for data-available notices; run uses them only to leave
				// its idle wait, because the reading itself is done by polling.
				myComPort.addEventListener(this);
				myComPort.notifyOnDataAvailable(true);
			}
			catch (TooManyListenersException tmle)
			{
				System.out.println(tmle.toString());
				System.exit(-1);
			}

			try
			{
				// The streams are fetched once and used for the whole life of the instance.
				myOutStream=myComPort.getOutputStream();
				myInStream=myComPort.getInputStream();
			}
			catch (IOException ioe)
			{
				System.out.println("Not able to get the Streams from "+portname);
				System.out.println(ioe.toString());
				System.exit(-1);
			}
		}
		// Starts run on this Thread after the class lock has been released and all fields are set.
		start();
	}

	/**
	 * Ich fahre herunter.-
	 * Der Protokoll-Thread wird beendet und die Schnittstelle geschlossen.
	 */
	public void close()
	{
		// The interrupt ends a wait or sleep in run, whose handlers set the interrupt flag again
		// so that the loop condition stops. join then waits until the current step has finished
		// before the port is closed.
		interrupt();
		try
		{
			join();
 		}
 		catch (InterruptedException we)
 		{
 		}
		// Runs after the thread has stopped; an InterruptedException while joining is ignored and
		// the port is closed anyway.
		myComPort.close();
	}

	/**
	 * Liefert die eingestellte BaudRate zurück
	 * 
	 *  @return	int: BaudRate in Bits per Second  
	 */
	public int getSpeed()
	{
		// Reads the current rate straight from the port, without taking the monitor.
		return myComPort.getBaudRate();
	} 

	/**
	 * Verändert BaudRate <code>baudrate</code>.
	 * @param baudrate		int: Baudrate in Bits per Second
	 * @exception			UnsupportedCommOperationException falls COM-Schnittstelle mit gesetztem <code>baudrate</code> nicht umgehen kann.
	 */
	public void setSpeed(int baudrate) throws UnsupportedCommOperationException
	{
		// Keeps the current data bits, stop bits and parity and changes only the rate.
		setSpeed(baudrate,myComPort.getDataBits(),myComPort.getStopBits(),myComPort.getParity());
	}

	/**
	 * Verändert BaudRate <code>baudrate</code> und Communication Parameter.
	 * Diese Methode blockiert bis zum Ende des Datentransfers!
	 * @param baudrate		int: Baudrate in Bits per Second
	 * @param databit		int: Anzahl der Datenbits
	 * @param stopbit		int: Bitbreite des Stop-Bits
	 * @param parity		int: Art der Parität - gerade, ungerade, keine
	 * @exception			UnsupportedCommOperationException falls die Parameter nicht unterstützt werden
	 */
	public void setSpeed(int baudrate,int databit,int stopbit,int parity) throws UnsupportedCommOperationException
	{
		synchronized (this)
		{
			// Parameters are set only when at least one of them differs, so a call with the
			// current values does not touch the driver. The monitor makes the change wait until
			// run finishes its current step or waits in idle.
			if (getSpeed()!=baudrate || myComPort.getDataBits()!=databit || myComPort.getStopBits()!=stopbit || myComPort.getParity()!=parity)
			{
				myComPort.setSerialPortParams(baudrate,databit,stopbit,parity);
			}
		}
	}

	/**
	 * Prüft, ob eine Grafikumgebung verfügbar ist.
	 */
	private static boolean grafik()
	{
		// Returns false when getLocalGraphicsEnvironment throws (any Throwable is swallowed) or
		// returns null, and true otherwise.
		boolean rv=true;
   	
		GraphicsEnvironment temp=null;
		try
		{
			temp=GraphicsEnvironment.getLocalGraphicsEnvironment();
		}
		catch (Throwable t)
		{
		}
	
		if (temp==null)
			rv=false;
	
		return(rv);
	}
 
 	/**
 	 * Set by the constructor and then used as the construction lock and as the name prefix of
 	 * trace lines.
 	 */
 	private static Class ourClass=null;

	/**
	 * Hier befindet sich die Steuerlogik des J3964R-Protokolls.
	 */
	public void run()
	{
		// These locals keep the protocol state between loop passes, because each pass runs one
		// step of the state machine and then gives up the monitor.
		byte zeichen=0;
		long timer=0;
		// Starting one RVZ in the past lets the first queued telegram go out as soon as a
		// millisecond has passed, instead of RVZ after start.
		long timerRVZ=System.currentTimeMillis()-RVZ;
		// Shared by both directions: it counts failed send attempts from state 14 and NAKs sent
		// while receiving, and each path resets it when it finishes or gives up.
		int nakCount=0;
		// Non-null while a telegram is being sent, including the time between retries spent in
		// idle; idle then reuses it and bytes instead of taking a new queue entry.
		Byte[] byteObjects=null;
		// Listener of the telegram being sent. It gets that telegram's failure event or, after a
		// successful send, the data of the next telegram received, unless a later queue entry
		// replaces it first.
		J3964RNextInDataListener nextInDataListener=null;
		// The framed send buffer: the payload with each DLE doubled, then DLE, ETX and the check
		// byte. States 1, 11, 12, 14 and 15 write it without the leading STX.
		byte[] bytes=null;
		// Payload bytes received so far, without framing and with each doubled DLE stored once.
		Vector inData=null;
		// Number of doubled DLE pairs in the telegram being received. Each pair puts one DLE into
		// inData, and state 23 XORs the other DLE back into the check byte.
		int secondDLECount=0;
		
		// Each pass runs exactly one step of the current state and then releases the monitor, so
		// sendData, serialEvent, setSpeed and listener changes can run between steps; an interrupt
		// is noticed here at the next pass.
		while (!isInterrupted())
		{
			// synchronisiere auf das aktuelle Objekt
			synchronized (this)
			{
				try
				{
					// States: 0 idle; 1, 11 and 12 are the first, second and last wait for the DLE
					// that answers our STX; 14, 15 and 16 wait for the DLE that acknowledges our
					// data; 20 to 23 receive the payload, the DLE ETX trailer and the check byte.
					// 00 and 01 are octal literals with the values 0 and 1.
					switch (myZustand)
					{
						// Incoming bytes come first: a partner's STX is handled before anything is
						// taken from the queue or sent.
						case 00:// Idle
							{
								// Daten bereit ?
								if(myInStream.available()>0)
								{
									// Any byte other than STX is read and dropped, one per pass,
									// while idle.
									zeichen=(byte)(myInStream.read());
									if (zeichen==STX)
									{
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z00) receive: STX");
										}
	
										try
										{
											// The STX is accepted only if nothing else arrives
											// during this ZVZ pause. Otherwise it is dropped, and
											// the bytes that followed are read in later idle
											// passes.
											sleep(ZVZ);
										}
										catch (InterruptedException ie)
										{
											this.interrupt();
										}
	
										// gibts nix anderes mehr als ein STX ?
										if(myInStream.available()<=0)
										{
											// ein STX empfangen, nun senden wir ein DLE
											// Idle -> 20
											myOutStream.write(DLE);
											if (trace)
											{
												System.out.println(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
													System.currentTimeMillis()+" - "+
													myPortName+" - "+
													"(z00) sending: DLE");
											}
											myOutStream.flush();
											// timer now measures the QVZ that state 20 allows for
											// the first data byte.
											timer=System.currentTimeMillis();
	 										if (trace)
	 										{
	 											System.out.print(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
													System.currentTimeMillis()+" - "+
													myPortName+" - "+
													"(z00) receive: ");
	 										}
	 										// The doubled-DLE count left from a previous telegram
	 										// is cleared before a new one is received.
	 										secondDLECount=0;
	                        				myZustand=20;
	                    				}
	                    				else
	                    				{
											if (trace)
											{
												System.out.println(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
													System.currentTimeMillis()+" - "+
													myPortName+" - "+
													"(z00) After STX more character(-s) found in buffer within "+
													"ZVZ-time. Rejecting STX.");
											}
	                    				}
									}
									else
									{
										if (trace)
										{									
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z00) receive: <<"+byte2Hex(zeichen)+">>. Rejecting.");
										}
	
										// Staying in state 0 means the next pass reads the next
										// byte or, once the input is empty, considers sending.
										myZustand=00;
									}
								}
								else
								{
									// keine Daten bisher bereit

									// hab ich auch lange genug nix geschickt
									long now=System.currentTimeMillis();
									// Sending waits until RVZ has passed since timerRVZ; until
									// then the loop keeps polling the input and does not wait.
									if ((now-timerRVZ)>RVZ)
									{
										// wait releases the monitor and ends on notify from
										// serialEvent or sendData, both of which notify only in
										// state 0, or on an interrupt.
										if ((myDataQueue.size()<=0) && (byteObjects==null))
										{
	 										// nichts zu senden: warten, bis serialEvent oder sendData benachrichtigt
	 										try
	 										{
												wait();
	 										}
	 										catch (InterruptedException we)
	 										{
	 											this.interrupt();
	 										}
	 									}
	 									else
	 									{
	 										// A non-null byteObjects means a retry or a telegram
	 										// held back by a collision, so its framed bytes are
	 										// sent again unchanged.
	 										if (byteObjects==null)
	 										{
		 										// (noch) kein zu sendendes Telegramm parat
		 										try
		 										{
			 										// Reached only when the queue has reported at least
			 										// one element, because this branch needs a non-empty
			 										// queue together with a null byteObjects.
			 										QueueData qData=(QueueData)myDataQueue.retrieve();
			 										byteObjects=(Byte[])qData.myList.toArray(new Byte[0]);
			 										// The listener of the new telegram replaces any
			 										// earlier one that is still waiting for received
			 										// data.
			 										nextInDataListener=qData.myListener;
			 									}
	 	 										catch (NoSuchElementException nsee)
	 											{
	 												System.out.println(nsee.toString());
	 												System.exit(-1);
	 											}
	 	
	 											// Platz für Nutzdaten, DLE ETX BCC und verdoppelte DLEs
												Vector byteObjectsVector= new Vector(byteObjects.length+3+10);
	 										
	 											// das BCC bilde ich ohne die DLE's, da sie sich paarweise aufheben
	 											byte BCC=0;
	 											// Example: payload 41 10 is copied as 41 10 10, and
	 											// its XOR over all three bytes is 41; adding DLE and
	 											// ETX gives 52, so bytes becomes 41 10 10 10 03 52.
	 											// An empty payload gives 10 03 13.
	 											for (int i=0;i<byteObjects.length;i++)
	 											{
	 												byte dasZeichen=byteObjects[i];
	 												byteObjectsVector.add(byteObjects[i]);
	 												BCC=(byte)(BCC^dasZeichen);
	 	
		 											// DLE können in Anwendungsdaten vorkommen.
		 											// Diese müssen verdoppelt werden und gehen
		 											// ebenfalls in die BCC-Berechnung ein.
		 											if (dasZeichen==DLE)
		 											{
		 												// DLE verdoppeln
		 												byteObjectsVector.add(byteObjects[i]);
		 												BCC=(byte)(BCC^dasZeichen);
		 	
		 												if (trace)
		 												{
															System.out.println();
		 												}
	
	 													if (trace)
	 													{
	 														System.out.println();
	 													}
		 												if (trace)
		 												{ 												
		 													 System.out.println(ourClass.getName()+" - "+
		 													 	(new Date(System.currentTimeMillis()).toString())+" - "+
		 													 	System.currentTimeMillis()+" - "+
		 													 	myPortName+" - "+
		 													 	"(z00) DLE in data => prepare a second DLE");
														}
		 											}
		 										}
	 	
		 										// DLE und ETX gehen ins BCC ein
		 										BCC=(byte)(BCC^DLE^ETX);
	 	
	 											// DLE anfügen:
	 											byteObjectsVector.add(new Byte(DLE));
	 	
	 											// ETX anfügen:
	 											byteObjectsVector.add(new Byte(ETX));
	 	
	 											// BCC anfügen:
	 											byteObjectsVector.add(new Byte(BCC));
	
	 											// der Einfachheit halber erzeugen wir
	 											// ein zweites Array für die neuen Chars.-
	 											bytes=new byte[byteObjectsVector.size()];
	 											{
	 												// Unboxes the Vector into a plain array that the
	 												// send states write in a single call.
	 												int i=0;
	 												Enumeration enu=byteObjectsVector.elements();
	 	
	 												while (enu.hasMoreElements())
	 													bytes[i++]=((Byte)enu.nextElement()).byteValue();
	 											}
	 										}
											// Idle -> 01
											// jetzt kommt das Telegramm
	 										myOutStream.write(STX);
	 										if (trace)
	 										{
												System.out.println();
												System.out.println(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
													System.currentTimeMillis()+" - "+
													myPortName+" - "+
													"(z00) sending: STX");
	 										}
											myOutStream.flush();
											// timer starts the QVZ that states 1, 11 and 12 give
											// the partner to answer the STX.
											timer=System.currentTimeMillis();
											myZustand=01;
										}
									}
								}
							}
							break;
	
						// Possible answers to our first STX: the partner's own STX, which is a
						// collision; DLE, which means go ahead; or anything else, which leads to a
						// second STX.
						case 01:// 3964R <STX>
						{
							// Es wurde ein STX gesendet, erwartet wird ein DLE vom Partner
	
							zeichen=0;
							// Daten bereit ?
							if(myInStream.available()>0)
							{
								// 1. <STX> vom Partner ? ==> Initialisierungskonflikt
								// 2. <DLE> vom Partner ? ==> ok
								// 3. sonstiges.... ==> STX erneut senden
								zeichen=(byte)(myInStream.read());
								if (zeichen==STX)
								{
									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z01) receive: STX, => Init-Conflict => waiting Random-Time ... "+
											"max 5000ms");
									}
									try
									{
										// Backs off for a random delay taken from nextLong modulo
										// 5000 ms, so that two stations that both sent STX are
										// unlikely to try again at the same moment.
										sleep(Math.abs(myZufallsZahlGenerator.nextLong())%5000);
									}
									catch (InterruptedException ie)
									{
										this.interrupt();
									}
									// Returns to idle with the telegram still pending, so after
									// the delay idle first reads any incoming bytes and then
									// offers the same telegram again.
									myZustand=00;
								}
								else if (zeichen==DLE)
								{
									// 2. <DLE> als Antwort vom Partner erhalten
									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z01) receive: DLE");
									}
									// output the array
									myOutStream.write(bytes);
	 								if (trace)
	 								{
										System.out.print(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z01) sending: ");

										for (int i=0;i<bytes.length;i++)
										{
											System.out.print(byte2Hex(bytes[i]));
											System.out.print(" ");
										}
										System.out.println();
	 								}


									myOutStream.flush();
									// timer starts the QVZ within which state 14 expects the DLE
									// that acknowledges the data.
									timer=System.currentTimeMillis();
									 // 01 -> 14
									myZustand=14;
								}
								else
								{
									// A NAK is followed by a ZVZ pause before the repeated STX;
									// any other unexpected byte repeats the STX at once.
									if (zeichen==NAK)
									{
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z01) receive: NAK, but expecting DLE");
										}
										try
										{
											sleep(ZVZ);
										}
										catch (InterruptedException ie)
										{
											this.interrupt();
										}
									}
									myOutStream.write(STX);
									if (trace)
									{
								       System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
										    System.currentTimeMillis()+" - "+
										    myPortName+" - "+
											"(z01) sending: STX, because I have NAK received");
								    }
									myOutStream.flush();
									timer=System.currentTimeMillis();
									// State 11 is the second STX attempt, with a fresh QVZ from
									// the timer restarted just above.
									myZustand=11;
								}
							}
							// hab ich auch lange genug nix gehört
							else if ((System.currentTimeMillis()-timer)>QVZ)
							{
								// No answer within QVZ: the STX is repeated and state 11 waits
								// again.
								myOutStream.write(STX);
								if (trace)
								{
								       System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z01) sending: STX, because QVZ is over");
								}
								myOutStream.flush();
								timer=System.currentTimeMillis();
								myZustand=11;
							}
						}
						break;							
	
						// Handles the second STX exactly as state 1 handles the first; a wrong
						// byte or a timeout leads to a third STX and state 12.
						case 11:// 3964R <STX>, zweiter Versuch
							{
								zeichen=0;
								// Daten bereit ?
								if(myInStream.available()>0)
								{						
		        					// 1. <STX> vom Partner ? ==> Initialisierungskonflikt
									// 2. <DLE> vom Partner ? ==> ok
	        						// 3. sonstiges.... ==> STX erneut senden
					        		zeichen=(byte)(myInStream.read());
									if (zeichen==STX)
									{
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z11) receive: STX, => Init-Conflict => waiting Random-Time ... "+
												"max 5000ms");
										}
										try
										{
											sleep(Math.abs(myZufallsZahlGenerator.nextLong())%5000);
										}
										catch (InterruptedException ie)
										{
											this.interrupt();
										}
										myZustand=00;
									}
									else if (zeichen==DLE)
									{
										// 2. <DLE> als Antwort vom Partner erhalten
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z11) receive: DLE");
										}
										// output the array
										myOutStream.write(bytes);
		 								if (trace)
		 								{
											System.out.print(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z11) sending: ");
		
											for (int i=0;i<bytes.length;i++)
											{
												System.out.print(byte2Hex(bytes[i]));
												System.out.print(" ");
											}
											System.out.println();
		 								}
	
	
										myOutStream.flush();
										timer=System.currentTimeMillis();
										 // 11 -> 14
										myZustand=14;
									}
	        						else
									{
										if (zeichen==NAK)
										{
											if (trace)
											{
												System.out.println(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
													System.currentTimeMillis()+" - "+
													myPortName+" - "+
													"(z11) receive: NAK, but expecting DLE");
											}
											try
											{
												sleep(ZVZ);
											}
											catch (InterruptedException ie)
											{
												this.interrupt();
											}
										}
										myOutStream.write(STX);
										if (trace)
										{
									       System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
											    System.currentTimeMillis()+" - "+
											    myPortName+" - "+
												"(z11) sending: STX, because I have NAK received");
									    }
										myOutStream.flush();
										timer=System.currentTimeMillis();
										myZustand=12;
									}
								}
								// hab ich auch lange genug nix gehört
								else if ((System.currentTimeMillis()-timer)>QVZ)
								{
									myOutStream.write(STX);
									if (trace)
									{
									       System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z11) sending: STX, because QVZ is over");
									}
									myOutStream.flush();
									timer=System.currentTimeMillis();
									myZustand=12;
								}
							}
							break;

						// Last STX attempt: a collision or a DLE is handled as in state 1, while
						// any other byte or a QVZ timeout discards the telegram and reports
						// AFTER_STX_NO_DLE or AFTER_STX_NO_DLE_WITHIN_QVZ.
						case 12:// 3964R <STX>, letzter Versuch
							{
								zeichen=0;
								// Daten bereit ?
								if(myInStream.available()>0)
								{
		        					// 1. <STX> vom Partner ? ==> Initialisierungskonflikt
									// 2. <DLE> vom Partner ? ==> ok
	        						// 3. sonstiges.... ==> Telegramm verwerfen
					        		zeichen=(byte)(myInStream.read());
									if (zeichen==STX)
									{
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z12) receive: STX, => Init-Conflict => waiting Random-Time ... "+
												"max 5000ms");
										}
										try
										{
											sleep(Math.abs(myZufallsZahlGenerator.nextLong())%5000);
										}
										catch (InterruptedException ie)
										{
											this.interrupt();
										}
										myZustand=00;
										// This break leaves the switch, so the QVZ check below is
										// skipped after a collision.
										break;
									}
									else if (zeichen==DLE)
									{
										// 2. <DLE> als Antwort vom Partner erhalten
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z12) receive: DLE");
										}
										// output the array
										myOutStream.write(bytes);
		 								if (trace)
		 								{
											System.out.print(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z12) sending: ");
		
											for (int i=0;i<bytes.length;i++)
											{
												System.out.print(byte2Hex(bytes[i]));
												System.out.print(" ");
											}
											System.out.println();
		 								}
	
	
										myOutStream.flush();
										timer=System.currentTimeMillis();
										 // 12 -> 14
										myZustand=14;
										// This break also skips the QVZ check after a DLE, since
										// timer has just been restarted for state 14.
										break;
									}
	        						else
									{
										if (zeichen==NAK)
										{
											if (trace)
											{
												System.out.println(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
													System.currentTimeMillis()+" - "+
													myPortName+" - "+
													"(z12) receive: NAK, but expecting DLE");
											}
											try
											{
												sleep(ZVZ);
											}
											catch (InterruptedException ie)
											{
												this.interrupt();
											}
										}
	
										// Aktuelles Telegramm endgültig verwerfen
	
										byteObjects=null;
										nakCount=0;
	
										// inform commands about negative done-event
										if (nextInDataListener!=null)
										{
											// The per-telegram listener learns of the failure
											// through sendAcknowledge and is then dropped, so it
											// will not get later received data.
											nextInDataListener.sendAcknowledge(new J3964REvent(this,J3964REvent.AFTER_STX_NO_DLE));
											nextInDataListener=null;
										}
	
										// Every registered listener gets its own event object
										// through dataSend, on failure as well as on success.
										Enumeration en=myListeners.elements();
										
										while (en.hasMoreElements())
										{
											J3964RListener j3964RListener=(J3964RListener)en.nextElement();
											j3964RListener.dataSend(new J3964REvent(this,J3964REvent.AFTER_STX_NO_DLE));
										}
	
	
		 								if (trace)
		 								{
		        							System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
	        									System.currentTimeMillis()+" - "+
	        									myPortName+" - "+
		        								"(z12) After STX no DLE. "+
		        								"Unable to send the data. Please try again. "+
		        								"Rejecting the data !!!");
	 									}
	
										// The RVZ quiet time starts now, before the next queued
										// telegram is offered.
										timerRVZ=System.currentTimeMillis();
										
										myZustand=0;
									}
								}
								// nach einer Fehlantwort wird der QVZ-Ablauf ebenfalls geprüft
								if ((System.currentTimeMillis()-timer)>QVZ)
								{
									// Reached in passes with no input once QVZ has run out, and
									// also in the same pass as the branch above when neither an
									// STX nor a DLE ended it with break.
									if (trace)
									{
									       System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z12) QVZ is over");
									}
	
	
									// Aktuelles Telegramm endgültig verwerfen
	
									byteObjects=null;
									nakCount=0;
	
									// inform commands about negative done-event
									if (nextInDataListener!=null)
									{
										nextInDataListener.sendAcknowledge(new J3964REvent(this,J3964REvent.AFTER_STX_NO_DLE_WITHIN_QVZ));
										nextInDataListener=null;
									}
									
									Enumeration en=myListeners.elements();
									while (en.hasMoreElements())
									{	
										J3964RListener j3964RListener=(J3964RListener)en.nextElement();
										j3964RListener.dataSend(new J3964REvent(this,J3964REvent.AFTER_STX_NO_DLE_WITHIN_QVZ));
									}
	
	 								if (trace)
	 								{
	        							System.out.println(ourClass.getName()+" - "+
		 								(new Date(System.currentTimeMillis()).toString())+" - "+
        									System.currentTimeMillis()+" - "+
        									myPortName+" - "+
	        								"(z12) After STX no DLE within QVZ-time. "+
	        								"Unable to send the data. Please try again. "+
	        								"Rejecting the data !!!");
 									}
	
									timerRVZ=System.currentTimeMillis();
									myZustand=0;
								}
							}
							break;							
	
						// The data have been written, and the partner's DLE means success. Success
						// reports NO_ERROR only to the registered listeners and leaves
						// nextInDataListener set, so that it receives the next incoming telegram.
						case 14:// 3964R Daten gesendet, warte auf DLE
							zeichen=0;
							if (myInStream.available()>0)
							{
								// Auf Empfang-Bestätigung warten
								zeichen=(byte)(myInStream.read());
								// 1. DLE vom Partner ==> Senden erfolgreich, Idle
								// 2. sonstiges ==> Datenwiederholung
								if (zeichen==DLE)
								{
									Enumeration en=myListeners.elements();

									while (en.hasMoreElements())
									{
										J3964RListener listener=(J3964RListener)en.nextElement();
										listener.dataSend(new J3964REvent(this,J3964REvent.NO_ERROR));
									}

									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z14) receive: DLE, i.e. data send successful");
									}

									// Success clears the pending telegram and the retry count and
									// starts the RVZ quiet time.
									timerRVZ=System.currentTimeMillis();
									byteObjects=null;
									nakCount=0;
									myZustand=00;
								}
								else
								{
									if (zeichen==NAK)
									{
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z14) receive: NAK, but expecting DLE");

										}
										try
										{
											sleep(ZVZ);
										}
										catch (InterruptedException ie)
										{
											this.interrupt();
										}
									}

									// With STXafterNAK the whole exchange is repeated from idle.
									// byteObjects stays set, so state 0 sends a new STX followed
									// by the same bytes once the RVZ check passes.
									if (STXafterNAK)
									{
										// Telegramm mit neuem STX wiederholen, nach sechs Versuchen verwerfen
										nakCount++;
										// nakCount counts failures across these repeats. The first
										// six failures each send the telegram back to idle for
										// another try, and the seventh discards it with
										// CANCEL_AFTER_SIX_TRIES, so a telegram is sent at most
										// seven times.
										if (nakCount>6)
										{
											if (nextInDataListener!=null)
											{
												nextInDataListener.sendAcknowledge(new J3964REvent(this,J3964REvent.CANCEL_AFTER_SIX_TRIES));
												nextInDataListener=null;
											}
											
											// inform commands about negative done-event
											Enumeration en=myListeners.elements();
											
											while (en.hasMoreElements())
											{				
												J3964RListener j3964RListener=(J3964RListener)en.nextElement();
												j3964RListener.dataSend(new J3964REvent(this,J3964REvent.CANCEL_AFTER_SIX_TRIES));

											}
	
			 								if (trace)
			 								{
	        									System.out.println(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
	          									System.currentTimeMillis()+" - "+
	        									myPortName+" - "+
		        									"(z14) After six tries to send: CANCEL! "+
		        									"Unable to send the data. Please try again. "+
		        									"Rejecting the data !!!");
	 										}
											timerRVZ=System.currentTimeMillis();
											
											byteObjects=null;
											nakCount=0;
										}
										// Idle is entered in both cases; only the cancel path has
										// cleared byteObjects, and that decides whether idle
										// repeats this telegram or takes the next queue entry.
										myZustand=00;
									}
									else
									{
										// Without STXafterNAK the framed data are written again
										// directly, without a new STX, and state 15 waits for the
										// acknowledgement.
										myOutStream.write(bytes);
		 								if (trace)
		 								{
											System.out.print(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z14) sending: ");
		
											for (int i=0;i<bytes.length;i++)
											{
												System.out.print(byte2Hex(bytes[i]));
												System.out.print(" ");
											}
											System.out.println();
		 								}
		
		
										myOutStream.flush();
		
										// 14 -> 15
										timer=System.currentTimeMillis();
										myZustand=15;
									}
								}
							}
							// hab ich auch lange genug nix gehört
							else if ((System.currentTimeMillis()-timer)>QVZ)
							{
								if (trace)
								{
									System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z14) QVZ is over");
								}


								// A missing answer within QVZ counts as a failure in the same way
								// as a wrong byte.
								if (STXafterNAK)
								{
									nakCount++;
									if (nakCount>6)
									{
										if (nextInDataListener!=null)
										{
											// inform commands about negative done-event
											nextInDataListener.sendAcknowledge(new J3964REvent(this,J3964REvent.CANCEL_AFTER_SIX_TRIES));
											nextInDataListener=null;
										}
										Enumeration en=myListeners.elements();
										while (en.hasMoreElements())
										{	
											J3964RListener j3964RListener=(J3964RListener)en.nextElement();
											j3964RListener.dataSend(new J3964REvent(this,J3964REvent.CANCEL_AFTER_SIX_TRIES));
										}
	
		 								if (trace)
		 								{
	        								System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
	        									System.currentTimeMillis()+" - "+
	        									myPortName+" - "+
		        								"(z14) After six tries to send: CANCEL! "+
		        								"Unable to send the data. Please try again. "+
		        								"Rejecting the data !!!");
	 									}

										timerRVZ=System.currentTimeMillis();
									
										byteObjects=null;
										nakCount=0;
									}
									myZustand=00;
								}
								else
								{
									myOutStream.write(bytes);
			 						if (trace)
			 						{
										System.out.print(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z14) sending: ");
										for (int i=0;i<bytes.length;i++)
										{
											System.out.print(byte2Hex(bytes[i]));
											System.out.print(" ");
										}
										System.out.println();
			 						}
		
		
									myOutStream.flush();
									timer=System.currentTimeMillis();
									myZustand=15;
								}
							}
							break;

						// Second data attempt: a DLE means success, while any other byte or a QVZ
						// timeout writes the data a third time and moves to state 16.
						case 15:
							zeichen=0;
							if (myInStream.available()>0)
							{
								// Auf Empfang-Bestätigung warten
								zeichen=(byte)(myInStream.read());
								// 1. DLE vom Partner ==> Idle mit 00
								// 2. sonstiges ==> Datenwiederholung
								if (zeichen==DLE)
								{
									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z15) receive: DLE, i.e. data send successful");
									}

									Enumeration en=myListeners.elements();
									while (en.hasMoreElements())
									{
										J3964RListener listener=(J3964RListener)en.nextElement();
										listener.dataSend(new J3964REvent(this,J3964REvent.NO_ERROR));
									}

									timerRVZ=System.currentTimeMillis();
									byteObjects=null;
									nakCount=0;
									myZustand=00;
								}
								else
								{
									if (zeichen==NAK)
									{
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z15) receive: NAK, but expecting DLE");
	
										}
										try
										{
											sleep(ZVZ);
										}
										catch (InterruptedException ie)
										{
											this.interrupt();
										}
									}
		
									// Datenwiederholung
									myOutStream.write(bytes);
		 							if (trace)
		 							{
										System.out.print(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z15) sending: ");
	
										for (int i=0;i<bytes.length;i++)
										{
											System.out.print(byte2Hex(bytes[i]));
											System.out.print(" ");
										}
										System.out.println();
		 							}
	
	
									myOutStream.flush();
									// 15 -> 16
									timer=System.currentTimeMillis();
									myZustand=16;
								}
							}
							else if ((System.currentTimeMillis()-timer)>QVZ)
							{
								// keine Quittung vom Partner

	 							if (trace)
	 							{
	       							System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z15) QVZ is over");
								}
	
								// noch einmal schicken
									myOutStream.write(bytes);
			 						if (trace)
			 						{
										System.out.print(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z15) sending: ");
										for (int i=0;i<bytes.length;i++)
										{
											System.out.print(byte2Hex(bytes[i]));
											System.out.print(" ");
										}
										System.out.println();
			 						}

									myOutStream.flush();
									timer=System.currentTimeMillis();
									myZustand=16;
							}
							break;

						// Third and last data attempt: a DLE means success, while a wrong byte or
						// a QVZ timeout discards the telegram and reports CANCEL_AFTER_TREE_TRIES.
						case 16:
							zeichen=0;
							if (myInStream.available()>0)
							{
								// Auf Empfang-Bestätigung warten
								zeichen=(byte)(myInStream.read());
								// 1. DLE vom Partner ==> Idle mit 00
								// 2. sonstiges ==> Telegramm verwerfen
								if (zeichen==DLE)
								{
									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z16) receive: DLE, i.e. data send successful");
									}

									Enumeration en=myListeners.elements();
									while (en.hasMoreElements())
									{
										J3964RListener listener=(J3964RListener)en.nextElement();
										listener.dataSend(new J3964REvent(this,J3964REvent.NO_ERROR));
									}

									timerRVZ=System.currentTimeMillis();
									byteObjects=null;
									nakCount=0;
									myZustand=00;
									// This break skips the timeout check below after success.
									break;
								}
								else
								{
									if (zeichen==NAK)
									{
										if (trace)
										{
											System.out.println(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z16) receive: NAK, but expecting DLE");
	
										}
										try
										{
											sleep(ZVZ);
										}
										catch (InterruptedException ie)
										{
											this.interrupt();
										}
									}
	
									// Telegramm verwerfen
									byteObjects=null;
									nakCount=0;

									// Both the per-telegram listener and every registered listener
									// hear of the cancellation.
									if (nextInDataListener!=null)
									{
										// inform commands about negative done-event
										nextInDataListener.sendAcknowledge(new J3964REvent(this,J3964REvent.CANCEL_AFTER_TREE_TRIES));
										nextInDataListener=null;
									}
									
									Enumeration en=myListeners.elements();
									while (en.hasMoreElements())
									{	
										J3964RListener j3964RListener=(J3964RListener)en.nextElement();
										j3964RListener.dataSend(new J3964REvent(this,J3964REvent.CANCEL_AFTER_TREE_TRIES));
									}
	
	 								if (trace)
	 						     	{
		        						System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
		     	    						System.currentTimeMillis()+" - "+
	        								myPortName+" - "+
		        							"(z16) After three tries to send: CANCEL! "+
		        							"Unable to send the data. Please try again. "+
		        							"Rejecting the data !!!");
	 							    }
	
									
									timerRVZ=System.currentTimeMillis();
									myZustand=00;
								}
							}
							// nach einer Fehlantwort wird der QVZ-Ablauf ebenfalls geprüft
							if ((System.currentTimeMillis()-timer)>QVZ)
							{
								// keine Quittung vom Partner

		 						if (trace)
		 						{
		       						System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z16) QVZ is over");
								}
	
								// Telegramm verwerfen
								byteObjects=null;
								nakCount=0;
								if (nextInDataListener!=null)
								{
									// inform commands about negative done-event
									nextInDataListener.sendAcknowledge(new J3964REvent(this,J3964REvent.CANCEL_AFTER_TREE_TRIES));
									nextInDataListener=null;
								}
								Enumeration en=myListeners.elements();
								while (en.hasMoreElements())
								{	
									J3964RListener j3964RListener=(J3964RListener)en.nextElement();
									j3964RListener.dataSend(new J3964REvent(this,J3964REvent.CANCEL_AFTER_TREE_TRIES));
								}
	
	 							if (trace)
			 					{
		        					System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
		 	       						System.currentTimeMillis()+" - "+
		        						myPortName+" - "+
		        						"(z16) After three tries to send: CANCEL! "+
		        						"Unable to send the data. Please try again. "+
		        						"Rejecting the data !!!");
			 					}
	
	
								timerRVZ=System.currentTimeMillis();
								myZustand=00;
							}
							break;

						// First byte after our DLE: the partner gets QVZ, the longer reply
						// timeout, instead of ZVZ. A DLE here starts either a doubled data DLE or
						// the trailer of an empty payload, and state 22 decides which.
						case 20:
							zeichen=0;
							// Daten bereit ?
							if(myInStream.available()>0)
							{
								// empfangen Daten
								// Idle -> 21 (append data)
								zeichen=(byte)(myInStream.read());
								if(zeichen==DLE)
								{
									if (trace)
									{
										System.out.println();
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z20) receive: DLE");
									}
									timer=System.currentTimeMillis();
									// DLE empfangen
									// Idle -> 22 (DLE-ETX BCC)
									myZustand=22;
								}
								else
								{
									timer=System.currentTimeMillis();
									if (trace)
									{
										System.out.print(byte2Hex(zeichen)+" ");
									}

									// inData is created on the first payload byte and set back to
									// null whenever a telegram ends or is rejected.
									if (inData==null)
										inData=new Vector();
									inData.addElement(new Byte(zeichen));
	 								myZustand=21;
	 							}
							}
							else if ((System.currentTimeMillis()-timer)>QVZ)
							{
								// A silent partner is dropped without a NAK; the partial data are
								// discarded and the thread returns to idle.
								if (trace)
								{
		        					System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
	    	    						System.currentTimeMillis()+" - "+
	        							myPortName+" - "+
	        							"(z20) QVZ is over");
								}
	
								// Bislang empfangene Werte verwerfen
								inData=null;
								myZustand=00;
							}
							break;
	
						// Inside the payload each byte restarts timer, so ZVZ limits the gap
						// between bytes, not the length of the telegram.
						case 21:
							zeichen=0;
							// Daten bereit ?
							if(myInStream.available()>0)
							{
								// Idle -> 21
								zeichen=(byte)(myInStream.read());
								if(zeichen==DLE)
								{
									if (trace)
									{
										System.out.println();
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z21) receive: DLE");
									}
									timer=System.currentTimeMillis();
									// DLE empfangen
									// Idle -> 22
									myZustand=22;
								}
								else
								{
									timer=System.currentTimeMillis();
									if (trace)
									{
										System.out.print(byte2Hex(zeichen)+" ");
									}

									if (inData==null)
										inData=new Vector();
									inData.addElement(new Byte(zeichen));
	 								myZustand=21;
	 							}
							}
							else if ((System.currentTimeMillis()-timer)>ZVZ)
							{
								// A gap longer than ZVZ is answered with NAK.
								myOutStream.write(NAK);
		    					if (trace)
								{
									System.out.println();
									System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z21) sending: NAK, because ZVZ is over");
								}
	
								myOutStream.flush();
								// With STXafterNAK the partner must start over with a new STX,
								// which idle accepts. Otherwise state 20 waits for the repeated
								// data without an STX, and the sixth counted NAK drops back to
								// idle.
								if (STXafterNAK)
								{
									inData=null;
									myZustand=00;
								}
								else
								{
									nakCount++;
									if (nakCount>=6)
									{
										inData=null;
										myZustand=00;
										nakCount=0;
									}
									else
									{
	    								if (trace)
										{
											System.out.print(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z21) receive: ");
										}
										// The partial payload and the doubled-DLE count are
										// cleared because the partner sends the whole telegram
										// again.
										inData=null;
										secondDLECount=0;
		  								myZustand=20;
	  								}
  								}
							}
							break;
	
						// After a DLE, another DLE is a doubled data DLE, ETX ends the payload,
						// and anything else is a framing error answered with NAK.
						case 22:
							zeichen=0;
							// Daten bereit ?
							if(myInStream.available()>0)
							{
								// Idle -> 21 bzw. ETX -> 23
								zeichen=(byte)(myInStream.read());
								// Only one DLE of the pair goes into inData; secondDLECount keeps
								// the other one for the check byte.
								if(zeichen==DLE)
								{
									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z22) Receive a second DLE!");
									}
									
									// DLE empfangen, ergo zweites DLE
									// das verdoppelte DLE-Zeichen wird als Datum übernommen

									secondDLECount++;

									timer=System.currentTimeMillis();
									if (inData==null)
										inData=new Vector();
									inData.addElement(new Byte(zeichen));

									if (trace)
		 							{
		        						System.out.print(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
		     		    					System.currentTimeMillis()+" - "+
		        							myPortName+" - "+
											"(z22) receive: ");
									}
	
 									myZustand=21;
								}
								else if (zeichen==ETX)
								{
									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z22) receive: ETX");
									}
	
									// ETX empfangen -> 23 (BCC)
									timer=System.currentTimeMillis();
									// The next byte is the check byte, which must arrive within
									// ZVZ.
									myZustand=23;
								}
								else
								{
									// nach DLE weder ETX noch zweites DLE
									myOutStream.write(NAK);
		    						if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z22) sending: NAK, because after DLE no ETX or 'second' DLE following");
									}

									myOutStream.flush();
									// The NAK follow-up is the same as in state 21.
									if (STXafterNAK)
									{
										inData=null;
										myZustand=00;
									}
									else
									{
										nakCount++;
										if (nakCount>=6)
										{
											inData=null;
											myZustand=00;
											nakCount=0;
										}
										else
										{
	    									if (trace)
											{
												System.out.print(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
													System.currentTimeMillis()+" - "+
													myPortName+" - "+
													"(z22) receive: ");
											}
	
											inData=null;
											secondDLECount=0;
	 										myZustand=20;
	 									}
 									}
								}
							}
							else if ((System.currentTimeMillis()-timer)>ZVZ)
							{
								// Nothing arriving after the DLE within ZVZ is rejected in the
								// same way.
								myOutStream.write(NAK);
		    					if (trace)
								{
									System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z22) sending: NAK, because ZVZ is over");
								}
								myOutStream.flush();
								if (STXafterNAK)
								{
									inData=null;
									myZustand=00;
								}
								else
								{
									nakCount++;
									if (nakCount>=6)
									{
										inData=null;
										myZustand=00;
										nakCount=0;
									}
									else
									{
	    								if (trace)
										{
											System.out.print(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z22) receive: ");
										}
										inData=null;
										secondDLECount=0;
		  								myZustand=20;
	  								}
  								}

							}
							break;

						// The check byte is rebuilt from inData, from the DLEs removed by the
						// doubling, and from DLE ETX, and is then compared with the received byte.
						case 23:
							zeichen=0;
							// Daten bereit ?
							if (myInStream.available()>0)
							{
								// BCC empfangen
								zeichen=(byte)(myInStream.read());

								// BCC über die Daten, die verdoppelten DLEs sowie DLE ETX bilden
								byte BCC=0;
								// inData is still null when the payload was empty. The empty
								// Vector then reduces the check byte to DLE XOR ETX, 13, and gives
								// listeners an empty array.
								if (inData==null)
									inData=new Vector();
								Enumeration en=inData.elements();
								while (en.hasMoreElements())
								{
									byte b=((Byte)en.nextElement()).byteValue();
									BCC^=b;
								}
								// Example: the frame 41 10 10 10 03 52 leaves inData 41 10 and
								// secondDLECount 1. 41 XOR 10 is 51, the extra DLE brings it back
								// to 41, and DLE ETX give 52, which matches.
								for (int i=1;i<=secondDLECount;i++)
									BCC^=DLE;
								BCC=(byte)(BCC^DLE^ETX);

								if (BCC==zeichen)
								{
									// BCC korrekt übertragen
									// Idle -> 00
									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z23) receive: BCC=["+byte2Hex(BCC)+"], is ok");
									}

									// prepare an DLE Acknowledge
									myOutStream.write(DLE);
									if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z23) sending: DLE");
									}
	
									myOutStream.flush();
									// The positive DLE has already been sent before any listener
									// runs. The pending send listener, if there is one, gets the
									// received payload and is cleared.
									if (nextInDataListener!=null)
									{
										// inform request-script about positive done-event
										nextInDataListener.sendAcknowledge(new J3964REvent(this,(Byte[])inData.toArray(new Byte[inData.size()])));
										nextInDataListener=null;
									}
									
									// Each registered listener gets its own array copy of the
									// payload through dataReceived, on the protocol thread while
									// it holds the monitor.
									en=myListeners.elements();
									while (en.hasMoreElements())
									{	
										J3964RListener j3964RListener=(J3964RListener)en.nextElement();
										j3964RListener.dataReceived(new J3964REvent(this,(Byte[])inData.toArray(new Byte[inData.size()])));
									}

									
									// Vorbereitung auf nächsten RVZ-Durchlauf
									timerRVZ=System.currentTimeMillis()-RVZ;
	 								
	 								// Setting timerRVZ one RVZ in the past just before this lets a
	 								// queued or pending telegram go out right after this receive.
	 								myZustand=00;
	 								nakCount=0;
									inData=null;
								}
								else
								{
									// BCC stimmt nicht!
									myOutStream.write(NAK);

		    						if (trace)
									{
										System.out.println(ourClass.getName()+" - "+
											(new Date(System.currentTimeMillis()).toString())+" - "+
											System.currentTimeMillis()+" - "+
											myPortName+" - "+
											"(z23) sending: NAK, because BCC=[" +byte2Hex(BCC)+"] not ok");
									}
									myOutStream.flush();

									// A wrong check byte gets a NAK and the same follow-up as a
									// framing error.
									if (STXafterNAK)
									{
										inData=null;
										myZustand=00;
									}
									else
									{
										nakCount++;
										if (nakCount>=6)
										{
											inData=null;
											myZustand=00;
											nakCount=0;
										}
										else
										{
		    								if (trace)
											{
												System.out.print(ourClass.getName()+" - "+
													(new Date(System.currentTimeMillis()).toString())+" - "+
													System.currentTimeMillis()+" - "+
													myPortName+" - "+
													"(z23) receive: ");
											}
	
											inData=null;
											secondDLECount=0;
											myZustand=20;
										}
 									}
	 							}
 							}
							else if ((System.currentTimeMillis()-timer)>ZVZ)
							{
								// A check byte that does not arrive within ZVZ is handled like a
								// wrong one.
								myOutStream.write(NAK);
		    					if (trace)
								{
									System.out.println(ourClass.getName()+" - "+
										(new Date(System.currentTimeMillis()).toString())+" - "+
										System.currentTimeMillis()+" - "+
										myPortName+" - "+
										"(z23) sending: NAK, because ZVZ is over");
								}
								myOutStream.flush();
								if (STXafterNAK)
								{
									inData=null;
									myZustand=00;
								}
								else
								{
									nakCount++;
									if (nakCount>=6)
									{
										inData=null;
										myZustand=00;
										nakCount=0;
									}
									else
									{
	 			   						if (trace)
										{
											System.out.print(ourClass.getName()+" - "+
												(new Date(System.currentTimeMillis()).toString())+" - "+
												System.currentTimeMillis()+" - "+
												myPortName+" - "+
												"(z23) receive: ");
										}
	
										inData=null;
										secondDLECount=0;
		 								myZustand=20;
	 								}
 								}
							}
							break;

						// An unknown state value ends the VM.
						default:
							{
								System.out.println("unbekannter Zustand? "+ myZustand);
								System.exit(-1);
							}
							break;
					}
				}
				catch (Throwable t)
				{
					System.out.print("de.prilalio.serial.j3964r.J3964R: ");
					t.printStackTrace(System.out);
					// An exception from a step, for example an IOException from the streams or one
					// thrown by a listener, is printed, and the loop goes on with the current
					// state value; an Error ends the VM.
					if ((t instanceof Error))
					{
						System.out.print("de.prilalio.serial.j3964r.J3964R: Throwable e instanceof Error => System.exit(-1);");
						System.exit(-1);
					}
				}
			
			} // end-synchronized
		
		} // end-while-isInterrupted()
	}
	
	private static long windowsTimer=0;

	/**
	 * Weckt den wartenden Protokoll-Thread im Ruhezustand auf.
	 */
	public void serialEvent(SerialPortEvent serialPortEvent)
	{
		// Called by gnu.io when data arrive. It only wakes run from the idle wait, because in
		// every other state run is already polling.
		synchronized(this)
		{
			if (myZustand==00)
				notify();
		}
	}
	
	/**
	 * Changes to the listener list wait for the monitor, so they happen between protocol steps and
	 * never during a notification loop.
	 */
	public synchronized void addJ3964RListener(J3964RListener j3964RListener)
	{
		synchronized(this)
		{
			myListeners.addElement(j3964RListener);
		}
	}
	
	public synchronized void removeJ3964RListener(J3964RListener j3964RListener)
	{
		synchronized(this)
		{
			myListeners.remove(j3964RListener);
		}
	}
	
	/**
	 * Queues the data without a per-telegram listener, so results reach only the registered
	 * listeners.
	 */
	public void sendData(Byte[] datas)
	{
		sendData(datas,null);
	}
	
	/**
	 * Ich füge <code>datas</code> an den Ausgabepuffer an.
	 * @param datas		zu sendende Bytes
	 * @param roboView	erhält die Quittung bzw. die nächsten empfangenen Daten, darf null sein
	 */
	public void sendData(Byte[] datas,J3964RNextInDataListener roboView)
	{
		synchronized(this)
		{						
			// Arrays.asList wraps the caller's array without copying it; the bytes are copied out
			// only when idle takes the entry, so the array must stay unchanged until then.
			QueueData qData=new QueueData(Arrays.asList(datas),roboView);

			// hänge ein Objekt an den Speicherbereich an
			myDataQueue.add(qData);
			// notify is needed only in state 0, where run may be waiting; in any other state the
			// entry is picked up once the thread is back in idle.
			if (myZustand==00)
				notify();
		}
	}

// *********
// * INNER *
// *********
	class QueueData
	{
		/**
		 * Pairs one queued payload with its optional listener; run reads both fields once, when it
		 * takes the entry.
		 */
		public java.util.List myList;
		public J3964RNextInDataListener myListener;
		
		public QueueData(java.util.List list,J3964RNextInDataListener j3964RNextInDataListener)
		{
			myList=list;
			myListener=j3964RNextInDataListener;
		}
	}

// *********************
// * STATIC SECTION    *
// *********************
	public static Enumeration getPortNames()
	{
		// Collects the names of serial ports only, separated by spaces, and returns them as a
		// StringTokenizer, which is an Enumeration of those names; with no serial ports it has no
		// elements.
		String portNames="";

		Enumeration portIdentifiers=CommPortIdentifier.getPortIdentifiers();

		while(portIdentifiers.hasMoreElements())
		{
			CommPortIdentifier portIdentifier=(CommPortIdentifier)portIdentifiers.nextElement();
			if(portIdentifier.getPortType()==CommPortIdentifier.PORT_SERIAL)
			{
				portNames+=portIdentifier.getName()+" ";
			}
		}

		return(new StringTokenizer(portNames));
	}

	/**
	 * Umwandlung von einem Bytewert in einen hexadezimalen String.
	 * aus 0xC9 wird z.B. 'C9'
	 * @param	theByte			byte the Byte
	 * @return 	rv				String the Hex
	 */
	public static String byte2Hex(byte theByte)
	{
		String rv="xx";

		// Turns the signed byte into 0 to 255. For 0xC9, theByte is -55; masking with 0x7f gives
		// 0x49 (73), and adding 128 for the negative sign gives 201, which is 0xC9.
		int value=theByte;
		value&=0x7f;
		value+=(theByte<0?128:0);

		String temp="";
		int rechts;
		// The high four bits: 201 >>> 4 is 12, which gives C.
		int links=value>>>4;

 		switch (links)
 		{
			case 0x0 : temp="0";break;
			case 0x1 : temp="1";break;
			case 0x2 : temp="2";break;
			case 0x3 : temp="3";break;
			case 0x4 : temp="4";break;
			case 0x5 : temp="5";break;
			case 0x6 : temp="6";break;
			case 0x7 : temp="7";break;
			case 0x8 : temp="8";break;
			case 0x9 : temp="9";break;
			case 0xa : temp="A";break;
			case 0xb : temp="B";break;
			case 0xc : temp="C";break;
			case 0xd : temp="D";break;
			case 0xe : temp="E";break;
			case 0xf : temp="F";break;
			default  : System.out.println("L"+links+" "+value);break;
		}

		rv=temp;

 		// Shifting left by 28 and then unsigned right by 28 keeps only the low four bits, so 201
 		// yields 9 and the result is C9.
 		rechts=value<<28;
		rechts>>>=28;

 		switch (rechts)
 		{
			case 0x0 : temp="0";break;
			case 0x1 : temp="1";break;
			case 0x2 : temp="2";break;
			case 0x3 : temp="3";break;
			case 0x4 : temp="4";break;
			case 0x5 : temp="5";break;
			case 0x6 : temp="6";break;
			case 0x7 : temp="7";break;
			case 0x8 : temp="8";break;
			case 0x9 : temp="9";break;
			case 0xa : temp="A";break;
			case 0xb : temp="B";break;
			case 0xc : temp="C";break;
			case 0xd : temp="D";break;
			case 0xe : temp="E";break;
			case 0xf : temp="F";break;
			default  : System.out.println("R"+rechts+" "+value);break;
		}

		rv+=temp;

		return(rv);
	}
}
