package com.evvovan.oesocketserver;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

/**
 * <p>Title: OEngine</p>
 * <p>Description:
 * 
 * This class establishes a connection to a server that will become the command
 * engine.  When createEngine is called, this class will attempt to create an engine and a queue and, if
 * unsuccessful, will return without any information.
 * 
 * Once successfully initialized, the runScript command for this class allows us to 
 * issue a command string and obtain data back.
 * 
 * Finally, this object must be released in order to free up any allocated resources.
 * 
 *</p>
 * <p>
 * NOTES:
 * 
 * 1) This class reuses released engine ids, thereby making it easier for the calling program
 *    to be sure that it will not attempt to access a local engine already in use
 * 2) The RevStartLocalEngine and RevShutdownLocalEngine methods are not presently in
 *    use.  Manual startup of the required local engines is necessary.
 *</p>
 */

public class OEngine  {

  public native int RevInitializeApi();
  public native int RevTerminateApi();
  public native int RevGetApiError();
  public native int RevStartLocalEngine(String serialNumber, String authCode);
  public native int RevShutdownLocalEngine(byte force);
  public native int RevOpenQ(String serverName, String qName, String accountName, int existingMultiRequestHandle);
  public native int RevCloseQ(int queueHandle);
  public native int RevCreateEngine(String serverName, 
                                    String accountPath, 
                                    int createFlags, 
                                    int shutdownFlags);
  public native int RevCloseEngine(int engineHandle);
  public native int RevCreateQueue(int engineHandle, String queueName, String serverName, String username, String password);
  public native int RevCloseQueue(int queueHandle);
  public native int RevGetEngine(int engineHandle, int engineType);
  public native int RevGetSizeOfQNames();
  public native int RevGetQNames(String qNames, char separator);
  public native int RevGetSizeOfQStatus(int queueHandle);
  public native int RevSetScript(String scriptName);
  public native int RevSetScriptArg(int requestHandle, String scriptArgument, int inputOutputUsage);
  public native int RevSendScript(int queueHandle, int argsSent);
  public native int RevSendImm(int queueHandle, String queueName, int requestHandle, int responsePortNo, String routingInfo);
  
  public native int RevSend(int queueHandle, String routingInfo, int requestHandle, int responsePortNo, int connectionStatus);
  
  public native int RevSendArg(int requestHandle, int paramNo, String argument);
  public native int RevEndSend(int requestHandle);
  public native int RevPoll(int requestHandle);
  public native int RevWait(int queueHandle, int timeOut);
  public native int RevEndRequest(int requestHandle);
  public native int RevGetSizeOfRow(int requestHandle);
  public native int RevGetValueOfRow(int requestHandle, String output);
  public native int RevGetNumberOfColumns(int requestHandle);
  public native int RevGetDataTypeOfColumn(int requestHandle, int colNo);
  public native long RevGetSizeOfColumn(int requestHandle, int colNo);
  public native String RevGetValueOfColumn(int requestHandle, int columnNo, long bytesToRead);
  public native long RevGetSizeOfStatusText(int requestHandle);
  public native String RevGetStatusText(int requestHandle, char tab, long bytesToRead);
  public native int RevRespond(int requestHandle, String responseData);
  
  static {
	    System.loadLibrary("revjapi");		                 // load native library at runtime
  }
  
  static private List engineIds = null;
  
  private boolean apiInitialized;
  private String appName;
  private String serverSetting;
  private String queueName;
  private String serverName;
  private int engineHandle;
  private int queueHandle;
  private int engineId;
  private static int idCounter = 0;
  
  // Information concerning the server connection
  private String scriptName = null;
  private int lastStatus;
  private int requestHandle;
  public int mode = 48;    // -1 for quoted list mode, 0 for immediate mode, 1 for pick mode, 2 for simple list mode, 3 for phantom mode
  
  private int debugLevel = 0;

  private String reply = "";
  
  private String username;
  private String password;
  private String createFlags;
  private String shutdownFlags;
  
  private long lastUsed = -1;	// Required for caching purposes
  
  public boolean interrupted = false;
  public boolean raw = false;
  
  public Properties properties = null;
  public e cache = null;
  
  public String result = null;
  
  
  // Initialize our static arraylist if it has not already been done
  public OEngine() {
	  if (OEngine.engineIds == null) {
		  OEngine.engineIds = Collections.synchronizedList(new LinkedList<Integer>());
	  }
  }
  
  public OEngine(int debugLevel) {
	  this();
	  this.debugLevel = debugLevel;
  }

  // Use the API initializer - need not be re-done for each object
  public final void initApi() {
	  RevInitializeApi();
	  apiInitialized = true;
  }
  
  // Use the API terminator - need only be done once when the last object is released
  public final void terminateApi() {
	  if (apiInitialized) {
		  RevTerminateApi();
	  }
	  apiInitialized = false;
  }

  // Ensure that we have been passed a valid mode
  public final void setMode(String requestedMode) {
	  mode = 0;
	  if (requestedMode != null && !requestedMode.equals("")) {
		  if (requestedMode.charAt(0) == '1') {
			  mode = 1;
		  }
		  else if (requestedMode.charAt(0) == '2') {
			  mode = 2;
		  }
		  else if (requestedMode.charAt(0) == '3') {
			  mode = 3;
		  }
		  else {
			  // Invalid mode - default to immediate
		  }
	  }
	  else {
		  mode = -1;
	  }
  }
  
  // Set up our configuration information prior to the actual creation of the engine
  public final void setConfig(String setting, String application, 
		  String revelationUsername,
		  String revelationPassword,
		  String script,
		  String createMagic,
		  String shutdownMagic,
		  String localReply) {
	  this.serverSetting = setting;
	  this.appName = application;
	  this.username = revelationUsername;
	  this.password = revelationPassword;
	  this.scriptName = script;
	  this.createFlags = createMagic;
	  this.shutdownFlags = shutdownMagic;
	  this.reply = localReply;
  }
  
  // Attempt to create a valid engine/queue pairing based on the information stored
  public final void createEngine() {
	  int createMagic;
	  int shutdownMagic;
	  try {
		  createMagic = Integer.valueOf(this.createFlags);
		  shutdownMagic = Integer.valueOf(this.shutdownFlags);
	  }
	  catch (Exception e) {
		  // Default to a safe setting
		  createMagic = 65;
		  shutdownMagic = 1;
	  }
	  createMagic = (createMagic == 1) ? 1 :    // 1:REV_NO_ENGINE
		    		(createMagic == 64) ? 64 :  // 64:REV_MV_FLAG for PHANTOMS
		    		(createMagic == 65) ? 65 :  // 65:REV_MV_FLAG and REV_NO_ENGINE for PHANTOMS
		    			2 ;
	  shutdownMagic = (shutdownMagic == 0) ? 2 : 1; // 2:REV_SHUTDOWN_ALL 1:REV_SHUTDOWN_NORMAL
	  // Be sure to protect our setting in case anything unexpected happens
	  try {
		  // Get the previous engineId used from our engineIds arraylist if possible
		  // otherwise increment our static counter
		  if (engineIds != null && engineIds.size() > 0) {
			  engineId = (Integer)engineIds.get(0);
			  engineIds.remove(0);
		  }
		  else {
			  engineId = ++idCounter;
		  }
		  // Default to local engine/queue names if that has been requested
		  serverName = (this.serverSetting.compareTo("") == 0) ? "\\\\.\\L" + engineId : this.serverSetting;
		  queueName = "Q" + engineId;
		  
		  if (debugLevel > 1) System.out.println("about to create engine, servername: *" + serverName + "*, appName: *" + this.appName + "*, createFlags: *" + createMagic + "*, shutdownFlags: *" + shutdownMagic + "*");
		  engineHandle	= this.RevCreateEngine(serverName, this.appName, 
                      									createMagic, shutdownMagic);
		  if (engineHandle > 0) {
			  if (debugLevel > 1) System.out.println("about to create queue, queuename: *" + this.queueName + "*, appName: *" + this.appName + "*, username: *" + this.username + "*, password: *****");
			  queueHandle  = this.RevCreateQueue(engineHandle, this.queueName, this.appName,
			                                        this.username, this.password);
			  if (queueHandle <= 0) {
				  // Failed to create queue - release reserved engine
				  this.release();
			  }
		  }
		  else {
			  // Failed to create engine - give back its id
			  this.release();
		  }
	  }
	  catch (Exception e) {
	  }
  }
  
  // Returns true if this engine has been successfully created
  public final boolean isReady() {
	  if (engineHandle > 0 && queueHandle > 0) {
		  return true;
	  }
	  return false;
  }
  
  // Create a chr(1) delimited string of this OEngine's component values
  public final String serialize() {
	  return this.appName + '\1' +
      					     serverName + '\1' +
      					     queueName + '\1' +
      					     this.createFlags + '\1' +
      					     this.shutdownFlags + '\1' +
      					     this.username + '\1' +
      					     this.password + '\1' +
      					     scriptName;
  }
  
  // Create a chr(1) delimited string of this OEngines most relavent component's values
  public final String summary() {
	  return this.appName + '\1' + 
			     this.createFlags + '\1' + 
			     this.shutdownFlags + '\1' + 
			     this.username + '\1' + 
			     this.password + '\1' + 
			     scriptName;
  }

 
  // Create a script-based descriptor, designed for readily identifying the type of engine
  public final String descriptor() {
	  return serverName + '\1' + 
					  queueName + '\1' + 
					  appName + '\1' + 
					  this.createFlags + '\1' + 
					  this.shutdownFlags + '\1' + 
					  this.username + '\1' +
					  scriptName;
  }
  
  // Attempt to run the specified script using the supplied arguments
  public final String runScript(String[] args) {
	  int x;
	  String response = null;
	  requestHandle = 0;
	  lastStatus = 0;
	  if  (engineHandle > 0 && queueHandle > 0 && args.length > 1) {
	      // Valid engine found
	      String scriptArgs = "";
	      for (x=1; x<args.length; x++) {
	 	     	String argument = args[x].replace("'","&qt");
	 	     	if (mode == -1) {
	 	     		 scriptArgs += (argument + '\1');
	 	     	}
	 	     	else {
	 	     		scriptArgs += ("'" + argument + "'");
	 	     		if (x != args.length - 1) {
	 	     			scriptArgs += ',';
	 	     		}
	 	     	}
	 	  }
	 	  // Assume that the engine that we are using does support phantoms and
	 	  // process the command line appropriately.
	 	  if (mode == -1) {
	 		 scriptArgs = '\'' + scriptArgs + '\'';
	 	  }
	      String command = "RUN " + scriptName + " " + scriptArgs;
	      try {
	    	  // Store the request so that, if we are async, we can poll it later
	    	  if (RevSetScript(command) == 0) {
	    		  requestHandle = RevSendScript(queueHandle, 0);
	    		  response = this.readResponse();	         
	    	  }
	      }
	      catch (Exception e) {
	    	  response = " RunRequest Failed ..." + e.getMessage();
	    	  endRequest();
	    	  this.release();
	      }
	  }
	  return response;
  }
  
  // Returns true if a request has been sent and not yet responded to
  public final boolean hasRequest() {
	  if (requestHandle > 0) {
		  return true;
	  }
	  else {
		  return false;
	  }
  }
  
  // Required to actually read a response due to our new asynchronous status
  public final String readResponse() {
	  String response = "";
	  int x;
	  long sizeOfValue = 0;
	  boolean abort = false;
	  int poll = 0;
	  
	  String output = "";
	  
	  if  (requestHandle > 0) {
	      // Read a response from the previously sent request
	      int rows = 0;
	      int columns = 0;  
		  do {
			  if (this.interrupted) {
				  // Just been interrupted - abort the running program!
				  endRequest();
				  abort = true;
				  lastStatus = 4;
				  output = "Program interrupted";
				  this.interrupted = false;
			  }
			  else {
				  lastStatus = RevPoll(requestHandle);
				  
				  switch (lastStatus) {
				  case 0:
					  // Not yet picked up - keep polling
					  if (debugLevel > 3) {
				    	  System.out.println("received UNPROCESSED message from revpoll");
				      }
					  break;
				  case 1:
					  // Still being processed - keep polling
				      if (debugLevel > 3) {
				    	  System.out.println("received PROCESSING message from revpoll");
				      }
					  if (++poll > 500 && (mode == 1 || raw)) {
						  // Give up waiting in pick or raw mode and return nothing
						  abort = true;
						  output = "";
					  }
					  break;
				  case 2:
					  // A table row has been returned
					  if (++rows > 1) {
						  // Need to separate each row with a new line
						  output += "\r\n";
					  }
					  columns = RevGetNumberOfColumns(requestHandle);
					  // Loop through each column of data - time to get some real values
					  for (x=1; x<=columns; x++)
					  {
					      if (x > 1) output += '\t';	// Split each column by a tab
					      if ((sizeOfValue = RevGetSizeOfColumn(requestHandle, x)) > 0) {
							  output += RevGetValueOfColumn(requestHandle, x, sizeOfValue);
					      }
					  }
					  if (mode == 1 || raw) {
						  // Return each row as it arrives in pick or raw mode
						  abort = true;
					  }
					  break;
				  case 3:
				  case 4:
					  // Request has finished - collect any status text and stop
					  if ((sizeOfValue = RevGetSizeOfStatusText(requestHandle)) > 0) {
						  output += RevGetStatusText(requestHandle, '\t', sizeOfValue);
					  }
					  abort = true;
					  break;
				  case 5:
					  // Partial output - collect it and carry on unless in pick or raw mode
					  if ((sizeOfValue = RevGetSizeOfStatusText(requestHandle)) > 0) {
						  output += RevGetStatusText(requestHandle, '\t', sizeOfValue);
					  }
					  if (mode == 1 || raw) {
						  abort = true;
					  }
					  break;
				  case 10:
					  // The program is awaiting input - its text follows any output already collected
					  int promptStart = output.length();
					  if ((sizeOfValue = RevGetSizeOfStatusText(requestHandle)) > 0) {
						  output += RevGetStatusText(requestHandle, '\t', sizeOfValue);
					  }
					  if (mode != 1 && mode != 3 && !raw) {
						  // Nobody to ask - send an empty response
						  respond("");
						  break;
					  }
					  if (output.length() > promptStart && output.charAt(promptStart) == (char)6) {
						  // The program is asking us to handle a command locally
						  if (debugLevel > 0) {
							  System.out.println("received local command request");
						  }
						  String localReply = "";
						  switch (output.charAt(promptStart + 1)) {
						  case '1':
							  localReply = this.reply;
							  break;
						  case '2':
							  localReply = this.cache.a("", "\u00fd", "\u00fc", this);
							  break;
						  case '3':
							  {
								  String[] phantomArgs = new String[3];
								  String[] parts = output.substring(promptStart).split(String.valueOf((char)1));
								  phantomArgs[0] = "-4";
								  phantomArgs[1] = parts[1];
								  phantomArgs[2] = parts[2];
								  g phantom = new g(this.cache, this.properties, debugLevel, phantomArgs, this.reply);
								  phantom.start();
								  Main.phantoms.add(phantom);
								  localReply = "Phantom started";
								  break;
							  }
						  case '4':
							  localReply = "1.0.0c " + serverName;
							  break;
						  default:
							  break;
						  }
						  output = output.substring(0, promptStart);
						  respond(localReply);
						  break;
					  }
					  if (mode == 3) {
						  output = "Invalid request for input during phantom processing";
					  }
					  abort = true;
					  break;
				  default:
					  // We don't know what this is
					  output += "Unknown RevCapi Status " + lastStatus;
					  abort = true;
					  break;
				  }					
			  }
		  } while (!abort);
		  response = output;
	  }
	  result = formatResult(response);
	  if (lastStatus == 3 || lastStatus == 4) {
		  // The request has finished - time to endRequest
		  endRequest();
	  }
	  return result;
  }
  
  
  // Prepare the output for returning
  public final String formatResult(String text) {
	  int status;
	  switch (lastStatus) {
	  case 1:
		  status = 5;
		  break;
	  case 2:
		  status = 1;
		  break;
	  case 3:
		  status = 0;
		  break;
	  case 4:
		  status = 4;
		  break;
	  case 5:
		  status = 2;
		  break;
	  case 10:
		  status = 3;
		  break;
	  default:
		  // Any other status values imply an error
		  status = 4;
		  break;
	  }
	  text += '\1';
	  
	  // Prefix the status code in pick, phantom or raw mode
	  if (mode == 1 || mode == 3 || raw) {
		  text = "" + status + '\1' + text;
	  }
	  return text;
  }
  
  // Respond to a request to get more information
  public final int respond (String text) {
	  return RevRespond(requestHandle, escape(text, false));
  }
  
  // Escape (encode true) or unescape (encode false) any characters used by our protocol
  private static String escape(String text, boolean encode) {
	  // NB ALWAYS escape 25 first (to remove it), and unescape 1 first (to protect it)
	  String[] escapes;
	  String[] unescapes;
	  escapes = new String[2];
	  unescapes = new String[2];
	  if (encode) {
		  escapes[0] = String.valueOf((char)25);			// Escape char
		  unescapes[0] = String.valueOf((char)25) + '1';
		  
		  escapes[1] = String.valueOf((char)1);				// Delimiter char
		  unescapes[1] = String.valueOf((char)25) + '2';
	  }
	  else {
		  escapes[0] = String.valueOf((char)25) + '2';
		  unescapes[0] = String.valueOf((char)1);			// Delimiter char
		  
		  escapes[1] = String.valueOf((char)25) + '1';
		  unescapes[1] = String.valueOf((char)25);			// Escape char
	  }
	  int x = 0;
	  int pos = 0;
	  String before; 
	  String after;
	  boolean done = false;
	  int index;
	  do  {
		  index = text.indexOf(escapes[x],pos);
		  if (index < 0) {
			  // Finished converting this one - search the whole text for the next
			  pos = 0;
			  if (++x > 1) done = true;
		  }
		  else {
			  // Still more to do - advance up to just after our match and try again
			  before = text.substring(0, index);
			  after = text.substring(index + escapes[x].length());
			  before += unescapes[x];
			  pos = before.length();
			  text = before + after;			  
		  }
	  } while (!done);
	  return text;
  }

  // End our request and prepare our OEngine object to receive another
  public final int endRequest() {
	  int status;
	  status = 0;
	  if (requestHandle > 0)  {
		  status = RevEndRequest(requestHandle);
		  requestHandle = 0;
	  }
	  lastStatus = 0;
	  raw = false;
	  return status;
  }

  public final void release() {
	  // End our request, destroy our OEngine (and Q) and release any associated resources
	  if (requestHandle > 0) this.endRequest();
	  if (queueHandle > 0) {
		  this.RevCloseQueue(queueHandle);
		  queueHandle = 0;
	  }
	  if (engineHandle > 0) {
		  this.RevCloseEngine(engineHandle);
		  engineHandle = 0;
	  }
	  // Try and store the engine that we were using for future use
	  // Do that by storing it in our OEngine class's static arraylist
	  // Insert in ascending order
	  Integer newNumber = new Integer(this.engineId);
	  ListIterator li = engineIds.listIterator();
	  while (li.hasNext()) {
		  if (newNumber.compareTo((Integer)li.next()) <= 0) {
			  li.previous();
			  break;
		  }
	  }
	  li.add(newNumber);
  }
  
  public final void touch() {
	  lastUsed = System.currentTimeMillis();
  }
  
  public final long idleSeconds() {
	  if (lastUsed == -1) return 0;
	  else return (System.currentTimeMillis() - lastUsed)/1000;
  }
}
