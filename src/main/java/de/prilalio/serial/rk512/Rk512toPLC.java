/*
 * Reads and writes data-block ranges of a PLC over serial ports, using one J3964R link per port
 * held in a static table keyed by port name. Static methods open, close and configure entries in
 * that table, and changes to it are made while holding the class object's lock. Each instance
 * binds one S7Model or S5Model to a port. fetch and send take a single process-wide send
 * permission, update the target CPU number if needed, then send telegrams of up to 128 data bytes.
 * After each telegram they wait on the instance monitor until sendAcknowledge records the reply or
 * the timeout passes. Results are int codes: 0, a PLC error number from a reply, a J3964REvent
 * error, or one of the negative constants defined here.
 */
package de.prilalio.serial.rk512;

import de.prilalio.serial.j3964r.J3964R;
import de.prilalio.serial.j3964r.J3964REvent;
import de.prilalio.serial.j3964r.J3964RNextInDataListener;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance passes itself to sendData as the listener, and sendAcknowledge is where the
 * outcome of that telegram is recorded for the waiting fetch or send.
 */
public class Rk512toPLC implements J3964RNextInDataListener{

	/**
	 * Maps a port name to a three-element Vector (link, MPI flag, CPU number); entries are added,
	 * removed and changed only while holding ourClass.
	 */
	private static Hashtable ourPorts = null;
	/**
	 * The class's own Class object, used as the lock for ourPorts and as the name printed in trace
	 * lines.
	 */
	private static Class ourClass = null;

		/**
		 * Monitor for the send permission; there is one permission for all ports, so fetch and
		 * send calls on different ports also run one at a time.
		 */
		private static Object ourSendFlag = null;
		/**
		 * Permission counter: 1 means free, 0 means held, and each value below 0 counts one
		 * waiting thread.
		 */
		private static int ourSendMutex = 1;

	static{
		try {
			// Resolves the class object by name; if that fails the JVM exits, since the locks and
			// trace lines all use it.
			ourClass = Class.forName("de.prilalio.serial.rk512.Rk512toPLC");
		} catch (ClassNotFoundException e) {
			System.out.println(e.toString());
			System.out.println("Konnte mich selber nicht finden?!");
			System.out.println("Class: Rk512toPLC");
			System.exit(-1);
		}
		ourPorts = new Hashtable();
		ourSendFlag = new Object();
	}

	public static boolean trace = false;
	private static int ourSendCountForTrace = 0;
	/**
	 * Returns a trace number that the caller passes back to releasePermission. Trace: with the
	 * counter at 1, the first caller lowers it to 0 and goes on. A second caller sees 0, lowers it
	 * to -1 and waits. releasePermission then finds -1 and notifies instead of incrementing, and
	 * the woken thread raises the counter back to 0, so the permission passes straight to it.
	 */
	private static int getPermission(String portName){
		int returnValue;
		synchronized(ourSendFlag){
			// Wraps at 10000, so trace numbers stay in 0..9999.
			ourSendCountForTrace = (ourSendCountForTrace+1)%10000;
			returnValue = ourSendCountForTrace;
			long timer = System.currentTimeMillis();
			if(ourSendMutex <= 0){
				try {
					if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Permission: "+ourSendCountForTrace+" - Wait, because there is an other thread sending data");
					ourSendMutex--;
					ourSendFlag.wait();
					ourSendMutex++;
				} catch (InterruptedException e) {
					e.toString();
				}
			}
			else ourSendMutex--;
			if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Permission: "+returnValue+" - Now I have permission... WaitingTime: "+(System.currentTimeMillis()-timer));
		}
		return returnValue;
	}

	/**
	 * Hands the permission to one waiting thread if the counter is negative, otherwise marks it
	 * free; it must be called once for every getPermission, failed transfers included, or later
	 * callers stay blocked.
	 */
	private static void releasePermission(int thisSendCountForTrace,String portName){
		synchronized(ourSendFlag){
			if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Permission: "+thisSendCountForTrace+" - Ready. Release permission. Notify possible waiting threads...");
			if(ourSendMutex < 0) ourSendFlag.notify();
			else ourSendMutex++;
		}
	}

	/**
	 * Sends a 12-byte telegram carrying the CPU number, but only when MPI is on for the port and
	 * the number differs from the stored one. Callers already hold the send permission, so this
	 * telegram cannot interleave with another transfer. Bytes 6-7 hold the count 2, and bytes
	 * 10-11 hold the CPU number high byte first, e.g. cpuNo 3 gives 0 and 3.
	 */
	private static void setMpiCpu(String portName, int cpuNo,int thisSendCountForTrace) throws NoSuchPortException, PortInUseException{
		// Makes sure the port's entry exists before its Vector is read.
		open(portName);
		synchronized(ourClass){
			Vector vec = (Vector) ourPorts.get(portName);
			// The new number is stored only when the telegram is sent, before it, so a failed
			// send still counts as set.
			if(((Integer) vec.get(2)).intValue() != cpuNo){
				boolean mpi = ((Boolean) vec.get(1)).booleanValue();
				if(mpi){
					vec.set(2,new Integer(cpuNo));
					Byte[] bytes = new Byte[12];
					bytes[0] = new Byte((byte) 0);
					bytes[1] = new Byte((byte) 0);
					bytes[2] = new Byte((byte) 65);
					bytes[3] = new Byte((byte) 68);
					bytes[4] = new Byte((byte) 0);
					bytes[5] = new Byte((byte) 3);
					int ammountBytes = 2;
					bytes[6] = new Byte((byte) (ammountBytes >> 8));
					bytes[7] = new Byte((byte) ammountBytes);
					bytes[8] = new Byte((byte) 255);
					bytes[9] = new Byte((byte) 255);
					bytes[10] = new Byte((byte) (cpuNo >> 8));
					bytes[11] = new Byte((byte) cpuNo);

					J3964R theJ3964R = (J3964R) vec.get(0);

					if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Permission: "+thisSendCountForTrace+" - "+"Set target MPI-Cpu-Number to "+cpuNo+".");
					theJ3964R.sendData(bytes);
				}
				else if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Permission: "+thisSendCountForTrace+" - "+"Don\ufffdt need to set target MPI-Cpu-Number, because MPI-Flag is false.");
			}
			else if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Permission: "+thisSendCountForTrace+" - "+"Don\ufffdt need to set target MPI-Cpu-Number, because Number is already set.");
		}
	}

	//0=J3964R 1=MPI 2=CPU-No
	public static void open(String portName) throws NoSuchPortException,PortInUseException{
		// Only names that isPort accepts can be opened; an unknown name throws before any lock is
		// taken.
		if(!isPort(portName)){
			throw new NoSuchPortException(portName);
		}
		synchronized(ourClass){
			// Opening a port that is already open does nothing, which is why each accessor below
			// calls open first: the entry is created on demand.
			if(!ourPorts.containsKey(portName)){
				try {
					if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Try to open/connect. (Rk512toPLC Version 05.03.2004");
					// New links start at 9600 baud; setSpeed changes the rate afterwards.
					J3964R theJ3964R = new J3964R(portName,9600);
					Vector vec = new Vector(3);
					vec.add(theJ3964R);
					// MPI starts on and the CPU number starts at -1, so the first setMpiCpu call
					// with any other number sends the CPU telegram.
					vec.add(new Boolean(true));
					vec.add(new Integer(-1));
					ourPorts.put(portName,vec);
				}
				catch(gnu.io.PortInUseException e){throw new PortInUseException(portName,e.currentOwner);}
			}
		}
	}

	/**
	 * Closes the link and drops the entry; names that are unknown or not open are ignored, and a
	 * later accessor call reopens the port at 9600 baud with MPI on again.
	 */
	public static void close(String portName){
		if(isPort(portName)){
			synchronized(ourClass){
				if(ourPorts.containsKey(portName)){
					if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Close the connection.");
					Vector vec = (Vector) ourPorts.get(portName);
					J3964R theJ3964R = (J3964R) vec.get(0);
					theJ3964R.close();
					ourPorts.remove(portName);
				}
			}
		}
	}

	/**
	 * close takes the ourClass lock again while closeAll already holds it, which works because
	 * Java monitors are reentrant.
	 */
	public static void closeAll(){
		synchronized(ourClass){
			Enumeration enu = ourPorts.keys();
			while(enu.hasMoreElements()){
				close((String) enu.nextElement());
			}
		}
	}

	/**
	 * The new flag takes effect at the next setMpiCpu call; turning it off stops CPU telegrams but
	 * leaves the stored CPU number as it is.
	 */
	public static void setMPI(String portName,boolean mpi) throws NoSuchPortException,PortInUseException{
		open(portName);
		synchronized(ourClass){
			Vector vec = (Vector) ourPorts.get(portName);
			Boolean aktMpiValue = (Boolean) vec.get(1);
			if(aktMpiValue.booleanValue() != mpi){
				vec.set(1,new Boolean(mpi));
			}
		}
	}

	public static boolean getMPI(String portName) throws NoSuchPortException,PortInUseException{
		open(portName);
		boolean mpi;
		synchronized(ourClass){
			Vector vec = (Vector) ourPorts.get(portName);
			mpi = ((Boolean) vec.get(1)).booleanValue();
		}
		return mpi;
	}

	/**
	 * Rethrows gnu.io's unsupported-operation failure as this package's exception type.
	 */
	public static void setSpeed(String portName, int baudrate) throws UnsupportedCommOperationException,NoSuchPortException,PortInUseException{
		open(portName);
		synchronized(ourClass){
			Vector vec = (Vector) ourPorts.get(portName);
			J3964R theJ3964R = (J3964R) vec.get(0);
			if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+portName+" - "+"Set speed to "+baudrate+" baud.");
			try {
				theJ3964R.setSpeed(baudrate);
			} catch (gnu.io.UnsupportedCommOperationException e) {
				throw new UnsupportedCommOperationException();
			}
		}
	}

	public static int getSpeed(String portName) throws NoSuchPortException,PortInUseException{
		open(portName);
		int speed;
		synchronized(ourClass){
			Vector vec = (Vector) ourPorts.get(portName);
			J3964R theJ3964R = (J3964R) vec.get(0);
			speed = theJ3964R.getSpeed();
		}
		return speed;
	}

	/**
	 * Turns a result code from fetch or send into text. The listed values in 1..255 are labelled
	 * as PLC errors, J3964REvent codes and the four negative constants get their names, and
	 * anything else is reported as undefined. E.g. 10 gives the PLC-error text and -10001 gives
	 * TIMEOUT.
	 */
	public static String getErrorMessage(int errorNo){
		if(		(errorNo >= 1) &&
			(errorNo <= 255) &&
			(
				(errorNo == 10) ||
				(errorNo == 12) ||
				(errorNo == 16) ||
				(errorNo == 20) ||
				(errorNo == 22) ||
				(errorNo == 42) ||
				(errorNo == 50) ||
				(errorNo == 52) ||
				(errorNo == 54)
			)
		){
			return "PLC-Error / SPS-Fehler: "+errorNo;
		}

		switch(errorNo){
			case 		J3964REvent.NO_ERROR 		: return "NO_ERROR";
			case 	J3964REvent.AFTER_STX_NO_DLE 	: return "AFTER_STX_NO_DLE";
			case 	J3964REvent.AFTER_STX_NO_DLE_WITHIN_QVZ	: return "AFTER_STX_NO_DLE_WITHIN_QVZ";
			case J3964REvent.CANCEL_AFTER_SIX_TRIES		: return "CANCEL_AFTER_SIX_TRIES";
			case J3964REvent.CANCEL_AFTER_TREE_TRIES  		: return "CANCEL_AFTER_TREE_TRIES";
			case 		BYTES_ERROR 		: return "BYTES_ERROR";
			case 		TIMEOUT 		: return "TIMEOUT";
			case 		SEND_ACKNOWLEDGE_ERROR 	: return "SEND_ACKNOWLEDGE_ERROR";
			case		FETCH_ACKNOWLEDGE_ERROR	: return "FETCH_ACKNOWLEDGE_ERROR";
		}

		return "(Dez) "+errorNo+" ?  undefined Error-No / Unbekannte FehlerNr!";
	}

	/**
	 * Ports already in ourPorts count as valid without asking J3964R; otherwise each name that
	 * J3964R lists is compared by its toString value.
	 */
	public static boolean isPort(String portName){
		if(ourPorts.containsKey(portName)) return true;
		Enumeration en = J3964R.getPortNames();
		while(en.hasMoreElements()){
			if((en.nextElement().toString()).equals(portName)) return true;
		}
		return false;
	}

	private String myPortName;

	/**
	 * The constructor that was used sets one of these models and leaves the other null; fetch and
	 * send read the range from it and write results back to it.
	 */
	private S7Model myS7Model;
	private S5Model myS5Model;

	/**
	 * Set to true after a telegram is sent and cleared by sendAcknowledge, so if it is still true
	 * after wait returns, the timeout passed.
	 */
	private boolean myWait;
	/**
	 * Tells sendAcknowledge whether a send (true) or a fetch (false) is waiting, and so which
	 * error field it should fill.
	 */
	private boolean mySendFlag;

	/**
	 * Result of send, which send also returns.
	 */
	private int myError;

	/**
	 * These local result codes lie far outside the byte range, so they cannot clash with an error
	 * code read from a reply byte.
	 */
	public static final int BYTES_ERROR 		= -10000;
	public static final int TIMEOUT 		= -10001;
	public static final int SEND_ACKNOWLEDGE_ERROR 	= -10002;
	public static final int FETCH_ACKNOWLEDGE_ERROR = -10003;

	/**
	 * Result of fetch; myFetchBytes holds the last reply, which has a 4-byte header before the
	 * data.
	 */
	private int myFetchError;
	private Byte[] myFetchBytes;

	/**
	 * Sent as header bytes 8 and 9 of the first telegram of each fetch and send; the two-argument
	 * constructors set both to -1.
	 */
	private byte myKoordinierungsmerkerByte;
	private byte myKoordinierungsmerkerBit;

	/**
	 * Opens the port right away, so fetch and send find its entry; throws if the name is unknown
	 * or the port is in use.
	 */
	public Rk512toPLC(S7Model s7Model,String portName,byte koordinierungsmerkerByte,byte koordinierungsmerkerBit) throws NoSuchPortException, PortInUseException{
		myPortName = portName;
		myS7Model = s7Model;
		myS5Model = null;
		myKoordinierungsmerkerByte = koordinierungsmerkerByte;
		myKoordinierungsmerkerBit = koordinierungsmerkerBit;
		open(myPortName);
	}

	public Rk512toPLC(S7Model s7Model,String portName) throws NoSuchPortException, PortInUseException{
		this(s7Model,portName,(byte) -1,(byte) -1);
	}

	public Rk512toPLC(S5Model s5Model,String portName,byte koordinierungsmerkerByte,byte koordinierungsmerkerBit) throws NoSuchPortException, PortInUseException{
		myPortName = portName;
		myS7Model = null;
		myS5Model = s5Model;
		myKoordinierungsmerkerByte = koordinierungsmerkerByte;
		myKoordinierungsmerkerBit = koordinierungsmerkerBit;
		open(myPortName);
	}

	public Rk512toPLC(S5Model s5Model,String portName) throws NoSuchPortException, PortInUseException{
		this(s5Model,portName,(byte) -1,(byte) -1);
	}

	/**
	 * Reads the model's range from the PLC, receiving up to 128 data bytes per reply, and writes
	 * it into the model only if every reply was valid; returns 0 or an error code. S5 word numbers
	 * and word counts are doubled into bytes, so S5 ranges are always even. The timeout applies to
	 * each telegram separately.
	 */
	public int fetch(long timeout){
		int cpuNo = 0;
		int dbNo = 0;
		int firstByteNo = 0;
		int ammountBytes = 0;
		// The model's values are copied while holding its lock, so the whole request uses one
		// consistent set.
		if(myS7Model != null) synchronized(myS7Model){
			cpuNo = myS7Model.getCpuNo();
			dbNo = myS7Model.getDbNo();
			firstByteNo = myS7Model.getFirstByteNo();
			ammountBytes = myS7Model.getAmmountBytes();
		}
		if(myS5Model != null) synchronized(myS5Model){
			cpuNo = myS5Model.getCpuNo();
			dbNo = myS5Model.getDbNo();
			firstByteNo = myS5Model.getFirstWordNo()*2;
			ammountBytes = myS5Model.getAmmountWords()*2;
		}
		// An empty range, an odd length or an odd start gives BYTES_ERROR without using the port,
		// because the header counts in 2-byte words.
		if((ammountBytes > 0) && (ammountBytes % 2 == 0) && (firstByteNo % 2 == 0)){
			// The permission is taken before setMpiCpu, so the CPU telegram and the fetch
			// telegrams go out with no other transfer in between.
			int thisFetchCountForTrace = getPermission(myPortName);
			setMpiCpu(myPortName,cpuNo,thisFetchCountForTrace);
			// header of the first fetch telegram: 'E' (fetch), 'D' (data block)
			Byte[] bytes = new Byte[10];
			bytes[0] = new Byte((byte) 0);
			bytes[1] = new Byte((byte) 0);
			bytes[2] = new Byte((byte) 69);
			bytes[3] = new Byte((byte) 68);
			bytes[4] = new Byte((byte) dbNo);
			// Offset and length are given in words: firstByteNo 20 and ammountBytes 300 give byte
			// 5 = 10 and bytes 6-7 = 0 and 150.
			bytes[5] = new Byte((byte) (firstByteNo/2));
			bytes[6] = new Byte((byte) ((ammountBytes/2) >> 8));
			bytes[7] = new Byte((byte) (ammountBytes/2));
			bytes[8] = new Byte(myKoordinierungsmerkerByte);
			bytes[9] = new Byte(myKoordinierungsmerkerBit);
			J3964R theJ3964R;
			synchronized(ourClass){
				 Vector vec = (Vector) ourPorts.get(myPortName);
				 theJ3964R = (J3964R) vec.get(0);
			}
			// Filled chunk by chunk and handed to the model only after the loop ends with no
			// error.
			byte[] theBytes = new byte[ammountBytes];
			// Holding this monitor across sendData keeps sendAcknowledge out until wait releases
			// the monitor, so resetting myWait and the fetch fields after sendData cannot
			// overwrite an early reply.
			synchronized(this){
				if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisFetchCountForTrace+" - "+"Fetch from CPU "+cpuNo+": "+ammountBytes+" Bytes from DB "+dbNo+", begining at databyte "+firstByteNo);
				mySendFlag=false;
				int receivedBytes=0;
				try {
					while(true){
						theJ3964R.sendData(bytes,this);
						myWait=true;
						myFetchError=0;
						myFetchBytes=null;
						// Releases the monitor until sendAcknowledge calls notify or timeout
						// milliseconds pass; a timeout of 0 waits with no limit.
						wait(timeout);
						int expectedBytes;
						// Each reply carries at most 128 data bytes, so 300 bytes arrive as 128,
						// 128 and 44.
						if((ammountBytes-receivedBytes) > 128) expectedBytes = 128;
						else expectedBytes = (ammountBytes-receivedBytes);
						// The checks run in this order: timeout, a link error set by
						// sendAcknowledge, no reply, a reply shorter than 4 bytes, a missing or
						// non-zero byte 3, and a length other than 4 plus the expected count.
						if(myWait){
							if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisFetchCountForTrace+" - "+"*TIMEOUT* to fetch from CPU "+cpuNo+": "+ammountBytes+" Bytes from DB "+dbNo+", begining at databyte "+firstByteNo+" => BREAK");
							myFetchError=TIMEOUT;
							myWait=false;
							break;
						}
						else if(myFetchError !=0){
							break;
						}
						else if(myFetchBytes == null){
							if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisFetchCountForTrace+" - "+"*FETCH_ACKNOWLEDGE_ERROR* to fetch from CPU "+cpuNo+": "+ammountBytes+" Bytes from DB "+dbNo+", begining at databyte "+firstByteNo+" => BREAK; (Reason: myFetchBytes == null)");
							myFetchError=FETCH_ACKNOWLEDGE_ERROR;
							break;
						}
						else if(myFetchBytes.length < 4){
							if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisFetchCountForTrace+" - "+"*FETCH_ACKNOWLEDGE_ERROR* to fetch from CPU "+cpuNo+": "+ammountBytes+" Bytes from DB "+dbNo+", begining at databyte "+firstByteNo+" => BREAK; (Reason: myFetchBytes.length < 4)");
							myFetchError=FETCH_ACKNOWLEDGE_ERROR;
							break;
						}
						else if(myFetchBytes[3] == null){
							if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisFetchCountForTrace+" - "+"*FETCH_ACKNOWLEDGE_ERROR* to fetch from CPU "+cpuNo+": "+ammountBytes+" Bytes from DB "+dbNo+", begining at databyte "+firstByteNo+" => BREAK; (Reason: myFetchBytes[3] == null)");
							myFetchError=FETCH_ACKNOWLEDGE_ERROR;
							break;
						}
						else if(myFetchBytes[3].intValue() != 0){
							// A non-zero byte 3 is returned as the PLC error, which is the range
							// getErrorMessage labels.
							myFetchError=myFetchBytes[3].intValue();
							if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisFetchCountForTrace+" - "+"*PLC-Error "+myFetchError+"* at fetching from CPU "+cpuNo+": "+ammountBytes+" Bytes from DB "+dbNo+", begining at databyte "+firstByteNo+" => BREAK");
							break;
						}
						else if(myFetchBytes.length != (4+expectedBytes)){
							if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisFetchCountForTrace+" - "+"*FETCH_ACKNOWLEDGE_ERROR* to fetch from CPU "+cpuNo+": "+ammountBytes+" Bytes from DB "+dbNo+", begining at databyte "+firstByteNo+" => BREAK");
							myFetchError=FETCH_ACKNOWLEDGE_ERROR;
							break;
						}
						else{
							for(int i=0; i < expectedBytes;i++){
								if(myFetchBytes[i+4] != null){
									// Data starts after the 4-byte reply header and is copied to
									// the running offset in theBytes.
									theBytes[i+receivedBytes]=myFetchBytes[i+4].byteValue();
								}
								else{
									if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisFetchCountForTrace+" - "+"*FETCH_ACKNOWLEDGE_ERROR* to fetch from CPU "+cpuNo+": "+ammountBytes+" Bytes from DB "+dbNo+", begining at databyte "+firstByteNo+" => BREAK; (Reason: myFetchBytes["+(i+4)+"] == null)");
									myFetchError=FETCH_ACKNOWLEDGE_ERROR;
									break;
								}
							}
							// The break inside the copy loop leaves only that loop; this check
							// also ends the telegram loop.
							if(myFetchError != 0) break;
							receivedBytes += expectedBytes;
							// Stops once all bytes have arrived; otherwise a 4-byte follow-up
							// header requests the next chunk.
							if((ammountBytes-receivedBytes)==0) break;
						}
						// header of a follow-up telegram
						bytes = new Byte[4];
						bytes[0] = new Byte((byte) 255);
						bytes[1] = new Byte((byte) 0);
						bytes[2] = new Byte((byte) 69);
						bytes[3] = new Byte((byte) 68);
					}
				}
				 catch (InterruptedException e) {
					// An interrupt while waiting ends the JVM with exit code -1.
					System.out.println("Wer unterbricht mich?");
					System.out.println(e.toString());
					System.exit(-1);
				}
			}
			// The permission is released before the model is updated, so other transfers can start
			// while the data is stored.
			releasePermission(thisFetchCountForTrace,myPortName);
			if(myFetchError == 0){
				if(myS7Model != null) myS7Model.setBytes(theBytes);
				if(myS5Model != null) synchronized(myS5Model){
					short[] dataShorts = new short[myS5Model.getAmmountWords()];
					for(int i=0;i< dataShorts.length;i++){
						// Rebuilds each big-endian byte pair: the shifts turn the signed bytes
						// into 0..255 and move the first byte into bits 8-15, so the bytes 0x12
						// and 0xFF give 0x12FF.
						int lowByte = (theBytes[i*2+1] << 24) >>> 24;
						int highByte = (theBytes[i*2] << 24) >>> 16;
						dataShorts[i]= (short) (lowByte | highByte);
					}
					myS5Model.setWords(dataShorts);
				}
			}
		}
		else{
			synchronized(this){
				// Set while holding the same monitor that sendAcknowledge uses for this field.
				myFetchError=BYTES_ERROR;
			}
		}
		return myFetchError;
	}

	/**
	 * Writes the model's bytes to the PLC in telegrams of up to 128 data bytes and returns 0 or
	 * the last error code. A SEND_ACKNOWLEDGE_ERROR or TIMEOUT restarts the whole transfer from
	 * byte 0, and the third error of the same kind ends it; any other non-zero code ends it at
	 * once.
	 */
	public int send(long timeout){
		int cpuNo = 0;
		int dbNo = 0;
		int firstByteNo = 0;
		int ammountBytes = 0;
		byte[] theBytes = null;
		if(myS7Model != null) synchronized(myS7Model){
			cpuNo = myS7Model.getCpuNo();
			dbNo = myS7Model.getDbNo();
			firstByteNo = myS7Model.getFirstByteNo();
			ammountBytes = myS7Model.getAmmountBytes();
			theBytes = myS7Model.getBytes();
		}
		if(myS5Model != null) synchronized(myS5Model){
			cpuNo = myS5Model.getCpuNo();
			dbNo = myS5Model.getDbNo();
			firstByteNo = myS5Model.getFirstWordNo()*2;
			ammountBytes = myS5Model.getAmmountWords()*2;
			short[] dataShorts = myS5Model.getWords();
			// Splits each S5 word high byte first, the reverse of the conversion in fetch: 0x12FF
			// becomes 0x12 and 0xFF.
			theBytes = new byte[myS5Model.getAmmountWords()*2];
			for(int i=0;i < myS5Model.getAmmountWords();i++){
				theBytes[i*2] = (byte) (dataShorts[i] >> 8);
				theBytes[i*2+1] = (byte) dataShorts[i];
			}
		}
		// Rejects a missing or wrongly sized buffer and an odd start or length before the port is
		// used; an S7 model must return exactly getAmmountBytes bytes.
		if((theBytes == null) || (theBytes.length != ammountBytes) || (ammountBytes % 2 != 0) || (firstByteNo % 2 != 0)){
			synchronized(this){
				myError=BYTES_ERROR;
			}
			return myError;
		}

		int thisSendCountForTrace = getPermission(myPortName);
		long traceTimerStart = System.currentTimeMillis();

		setMpiCpu(myPortName,cpuNo,thisSendCountForTrace);

		int dataCount = 0;
		int sendAckErrorCount = 0;
		int timeoutErrorCount = 0;
		if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisSendCountForTrace+" - "+"Send to CPU "+cpuNo+": "+ammountBytes+" Bytes to DB "+dbNo+", begining at databyte "+firstByteNo);
		while(dataCount < theBytes.length){
			int dataLength = 0;
			if((theBytes.length-dataCount) > 128) dataLength = 128;
			else dataLength = (theBytes.length-dataCount);
			int headerLength = 0;
			// Only the first telegram carries the 10-byte header with block, offset, length and
			// the two myKoordinierungsmerker bytes; follow-up telegrams use a 4-byte header.
			if(dataCount == 0) headerLength = 10;
			else headerLength = 4;
			// 'A' (send), 'D' (data block); 0xFF marks a follow-up telegram
			Byte[] bytes = new Byte[dataLength+headerLength];
			if(dataCount == 0) bytes[0] = new Byte((byte) 0);
			else bytes[0] = new Byte((byte) 255);
			bytes[1] = new Byte((byte) 0);
			bytes[2] = new Byte((byte) 65);
			bytes[3] = new Byte((byte) 68);
			if(dataCount == 0){
				bytes[4] = new Byte((byte) dbNo);
				bytes[5] = new Byte((byte) (firstByteNo/2));
				bytes[6] = new Byte((byte) ((ammountBytes/2) >> 8));
				bytes[7] = new Byte((byte) (ammountBytes/2));
				bytes[8] = new Byte(myKoordinierungsmerkerByte);
				bytes[9] = new Byte(myKoordinierungsmerkerBit);
			}
			for(int i=0;i < dataLength;i++){
				bytes[i+headerLength] = new Byte(theBytes[dataCount + i]);
			}
			// Advances by a full 128 even after a shorter last chunk, which pushes dataCount past
			// the length and ends the loop: 300 bytes give 0, 128, 256, then 384. The trace line
			// below uses dataCount-128 as the start of the chunk just sent.
			dataCount = dataCount + 128;

			J3964R theJ3964R;
			synchronized(ourClass){
				 Vector vec = (Vector) ourPorts.get(myPortName);
				 theJ3964R = (J3964R) vec.get(0);
			}

			synchronized(this){
				// Set before sendData so that sendAcknowledge fills myError rather than the fetch
				// fields.
				mySendFlag=true;
				theJ3964R.sendData(bytes,this);
				try {
					myWait=true;
					myError=0;
					wait(timeout);
					if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisSendCountForTrace+" - "+"Sending Byte "+(dataCount-128)+" to "+((dataCount-128)+dataLength-1)+" took "+(System.currentTimeMillis()-traceTimerStart)+"ms");
					traceTimerStart = System.currentTimeMillis();
					// If myWait is still set, no sendAcknowledge arrived within the timeout.
					if(myWait){
						myError=TIMEOUT;
						myWait=false;
					}
				}
				 catch (InterruptedException e) {
					System.out.println("Wer unterbricht mich?");
					System.out.println(e.toString());
				}
				if(myError==SEND_ACKNOWLEDGE_ERROR){
					sendAckErrorCount++;
					if(sendAckErrorCount >= 3){
						if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisSendCountForTrace+" - "+sendAckErrorCount+".Try after *SEND_ACKNOWLEDGE_ERROR* to send to CPU "+cpuNo+": "+ammountBytes+" Bytes to DB "+dbNo+", begining at databyte "+firstByteNo+"was also not successful => BREAK");
						break;
					}
					else{
						// Restarts from byte 0, so the PLC receives the first telegram with its
						// full header again.
						dataCount = 0;
						if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisSendCountForTrace+" - "+(sendAckErrorCount+1)+".Try after *SEND_ACKNOWLEDGE_ERROR* to send to CPU "+cpuNo+": "+ammountBytes+" Bytes to DB "+dbNo+", begining at databyte "+firstByteNo);
					}
				}
				else if(myError==TIMEOUT){
					timeoutErrorCount++;
					if(timeoutErrorCount >= 3){
						if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisSendCountForTrace+" - "+sendAckErrorCount+".Try after *TIMEOUT* to send to CPU "+cpuNo+": "+ammountBytes+" Bytes to DB "+dbNo+", begining at databyte "+firstByteNo+"was also not successful => BREAK");
						break;
					}
					else{
						dataCount = 0;
						if(trace) System.out.println(ourClass.getName()+" - "+new Date(System.currentTimeMillis()).toString()+" - "+System.currentTimeMillis()+" - "+myPortName+" - "+"Permission: "+thisSendCountForTrace+" - "+(sendAckErrorCount+1)+".Try after *TIMEOUT* to send to CPU "+cpuNo+": "+ammountBytes+" Bytes to DB "+dbNo+", begining at databyte "+firstByteNo);
					}
				}
				else if(myError != 0) break;
			}
		}
		// Reached once the permission has been taken, whether the loop finished or broke off, so
		// the permission is always given back.
		releasePermission(thisSendCountForTrace,myPortName);
		return myError;
	}

	/**
	 * Records the outcome of the telegram this instance is waiting for and wakes the waiting
	 * thread. For a send, a clean link result still needs a 4-byte reply, and that reply's byte 3
	 * becomes the code, so 0 there means success. For a fetch, the raw reply is kept and checked
	 * by fetch.
	 */
	public void sendAcknowledge(J3964REvent e){
		synchronized(this){
			if(mySendFlag){
				myError = e.getErrorNo();
				if(myError == J3964REvent.NO_ERROR){
					Byte[] theBytes = e.getBytes();
					if(theBytes.length == 4) myError = theBytes[3].intValue();
					else myError=SEND_ACKNOWLEDGE_ERROR;
				}
			}
			else{
				myFetchError = e.getErrorNo();
				if(myFetchError == J3964REvent.NO_ERROR){
					myFetchBytes = e.getBytes();
				}
			}
			// Clearing myWait before notify is how the waiting thread tells a reply apart from a
			// timeout.
			myWait = false;
			notify();
		}
	}
}
