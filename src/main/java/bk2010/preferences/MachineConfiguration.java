package bk2010.preferences;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.types.Choice;
import bk2010.preferences.types.Disk;
import bk2010.preferences.types.OnOff;
import bk2010.preferences.types.Tape;
import bk2010.util.BootLog;
import bk2010.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/** Settings (used for save/restore) **/
public class MachineConfiguration implements Serializable {
   /** Serialization id */
   private static final long serialVersionUID = 669313841258972864L;
   /** Ini file to use */
   ConfigFile configFile = new ConfigFile(new File("config.ini"));
   /** Machine type choice **/
   public Choice machine = new Choice("Machine type",MachineBase.modes);
   /** Last chosen AY mode */
   public Choice AY = new Choice("AY-3-8910",AYModes.modes);
   /** Last chosen Covox mode */
   public Choice Covox = new Choice("Covox", CovoxModes.modes );
   /** Filter Sound */
   public OnOff filterSound = new OnOff("Filter", true);
   /** Ignore all sound altogether */
   public OnOff noSound = new OnOff("No sound");
   /** Convert .BIN file to/from tape */
   public OnOff fakeTape = new OnOff("Tape<->.bin", true);
   /** Floppy drive A */
   public Disk diskA = new Disk("a.img", false);
   /** Floppy drive B */
   public Disk diskB = new Disk("b.img", false);
   /** IDE C : */
   public Disk diskIDE0 = new Disk("c.hdi", true);
   /** Tape for reading */
   public Tape readTape = new Tape("in.wav", false);
   /** Tape for writing */
   public Tape writeTape = new Tape("out.wav", true);
   /** Start in full screen? */
   public OnOff fullScreen = new OnOff("Fullscreen", false);
   /** Window size info */
   public Choice windowSize = new Choice("Window Size", WindowSizes.modes);
   /** Interpolation conditions */
   public Choice interpolation = new Choice("Smooth ...", InterpolationSelection.conditions);
   /** Monochrome choice */
   public Choice monoColor = new Choice("Monochrome", MonoColor.colors);
   /** Colour mode */
   public Choice colorMode = new Choice("Start in ...", ColorModes.modes );
   /** Run debugger? */
   public OnOff debugger = new OnOff("debugger");
   /** Mix frames to avoid flickering */
   public OnOff mixFrames = new OnOff("Antiflicker");
   /** Launch without warning? */
   public boolean doLaunch = true;
   /** Don't show the HUD after booting */
   public boolean noHUD = true;
   /** Run the internal tracer? */
   public boolean doTrace = false;
   /** Profile CPU performance? */
   public boolean doProfile = false;
   /** Do tracer start only when this PC encountered? */
   public short traceTrigger = 0;
   /** Run the given binary on startup */
   public String launchBin;
   /** Enable video recording immediately on startup? */
   public boolean doRecordVideo = false;
   /** Name of the resulting videofile */
   public String videoName = "bk2010.flc";
   /** Index of commandline toggle switches */
   HashMap<String,OnOff> swOO = new HashMap<String, OnOff>(16);
   /** Index of commandline choice switches */
   HashMap<String,Choice> swChoice = new HashMap<String, Choice>(16);

   /**
    * CTOR
    * Fill any default values
    */
   public MachineConfiguration(){
      // Defaults are set before any file read or command line parsing, and both may override them.
      Covox.select(0);
      windowSize.select(5);
      monoColor.select(0);
      // Toggle switches
      swOO.put("filter", filterSound);
      // Lookup strips the dash and any "no" prefix and lowercases the rest. Keys must therefore be
      // lowercase and must not begin with "no", or they can never match.
      swOO.put("silent", noSound);
      swOO.put("faketape", fakeTape);
      swOO.put("debug", debugger);
      swOO.put("mixframes", mixFrames);
      swOO.put("fullscreen", fullScreen);
      // Choice switches
      swChoice.put("ay", AY);
      swChoice.put("covox", Covox);
      swChoice.put("windowsize", windowSize);
      swChoice.put("interpolate", interpolation);
      swChoice.put("monocolor", monoColor);
      swChoice.put("colormode", colorMode);
   }
   
   /**
    * Parses commandline arguments
    * @param args = arguments
    * @return true if at least one argument was understood and can be used for launch
    */
   public boolean parseCommandLine(String args[]) {
      boolean hasUsefulArgs = false;
      // Bogus args ?
      if( args == null || args.length < 1 )
         return hasUsefulArgs;
      // Process arguments
      int i, argc;
      String cname;
      for(i = 0, argc = args.length; i< argc; i++) {
         cname = args[i];
         // Is it possibly an option switch?
         if (cname.charAt(0) != '-') {
            BootLog.l("Invalid command line argument: " + cname);
            continue;
         }
         // Check known switches
         switch (cname) {
            case "-bk0010": 
            case "-b10":
            case "-bk10":    
               machine.select(0);
               hasUsefulArgs = true;
               break;
            case "-bk0010d": 
            case "-b10d": 
            case "-bk10d":   
               machine.select(1);
               hasUsefulArgs = true;
               break;
            case "-bk0011": 
            case "-b11": 
            case "-bk11":    
               machine.select(3);
               hasUsefulArgs = true;
               break;
            case "-bk0011m": 
            case "-b11m": 
            case "-bk11m":    
               machine.select(3);
               hasUsefulArgs = true;
               break;
            case "-bk0010bd": 
            case "-b10bd":   
            case "-bk10bd":   
               machine.select(2);
               hasUsefulArgs = true;
               break;
            case "-fdb":   
            case "-driveb": 
            case "-diskb": 
            case "-devb":   
            case "-db":   
            case "-b":     
               // The value is consumed only if present. A trailing switch with no value still
               // counts as useful and keeps the current drive.
               if (++i < argc)
                  diskB = new Disk(args[i], false);
               hasUsefulArgs = true;
               break;
            case "-fda":   
            case "-drivea": 
            case "-diska": 
            case "-deva":   
            case "-da":   
            case "-a":     
               if (++i < argc)
                  diskA = new Disk(args[i], false);
               hasUsefulArgs = true;
               break;
            case "-drivec": 
            case "-diskc": 
            case "-devc":   
            case "-dc":   
            case "-c":     
            case "-hdd":    
            case "-ide":    
            case "-hdd0": 
            case "-ide0":   
               if (++i < argc)
                  diskIDE0 = new Disk(args[i], true);
               hasUsefulArgs = true;
               break;
            case "-tapein":
            case "-rt":
            case "-readtape":
               if (++i < argc)
                  readTape = new Tape(args[i], false);
               hasUsefulArgs = true;
               break;
            case "-tapeout":
            case "-wt":
            case "-writetape":
               if (++i < argc)
                  writeTape = new Tape(args[i], true);
               hasUsefulArgs = true;
               break;
            case "-run":
               hasUsefulArgs = true;
               break;
            case "-bin":
               if (++i < argc)
                  launchBin = args[i];
               hasUsefulArgs = true;
               // Order matters: a "-hud" before "-bin" is undone here, while a "-hud" after it
               // wins.
               noHUD = true;
               break;
            case "-hud":
               noHUD = false;
               break;
            // Profiling, logging, console and video switches do not count toward hasUsefulArgs.
            case "-profile":
               doProfile = true;
               break;
            case "-trace":
               doTrace = true;
               if (++i < argc) {
                  try {
                     // The address is read as unsigned octal and cast to short, which keeps the
                     // low 16 bits: "1000" gives 512 and "177776" gives 65534, stored as -2. If
                     // the next argument is not an octal number, i is stepped back so that
                     // argument is handled as a switch of its own, and tracing still starts with
                     // the old trigger.
                     traceTrigger = (short) Integer.parseUnsignedInt(args[i], 8); // Parse as octal
                  }
                  catch (NumberFormatException nfe) {
                     // Hm.. no number, back to loop
                     i--;
                  }
               }
               break;
            case "-flc":
            case "-fli":
            case "-flic":
               doRecordVideo = true;
               break;
            case "-log":
               Log.setLogFile(new File("bk2010.log"));
               break;
            case "-verbose":
               Log.enableConsole(true);
               break;
            // Plain "-debug" is caught here before the swOO lookup and also turns console logging
            // off. "-nodebug" or "-Debug" reach the "debug" entry in swOO instead and leave
            // logging alone.
            case "-debug":
               debugger.setState(true);
               Log.enableConsole(false);
               break;
            // These forms always switch antiflicker on and never consume a following value.
            // "-nomixframes" goes through swOO.
            case "-af":
            case "-mixframes": 
            case "-antiflicker":  
               mixFrames.setState(true);
               break;
            default:
               // Parse as simple toggle switch 
               // Check if there's an explicit "no" prefix
               String options = cname.substring(1).toLowerCase();
               boolean set = true;
               // "-nofilter" gives key "filter" with set=false.
               if( options.startsWith("no") ) {
                  set = false;
                  options = options.substring(2);
               }
               // Check indexed switches
               if( swOO.containsKey( options ) ){
                  // Could have explicit 0/1 or true/false,yes/no,on/off value
                  if( i+1 < argc ) {
                     // A following 0/off/no/false inverts set, so "-nofilter off" turns the switch
                     // on. Any other following word is left unconsumed and is parsed as the next
                     // argument.
                     switch( args[i+1].toLowerCase() ) {
                        default: break;
                        case "0": case "off":   case "no": case "false":
                           i++; set = !set; break;
                        case "1": case "on":    case "yes": case "true":
                           i++; break;
                     }
                  }
                  swOO.get(options).setState(set);
                  hasUsefulArgs = true;
                  continue;
               }
               // Check indexed choices
               if( swChoice.containsKey( options ) ){
                  // Next argument names the choice to select
                  Choice c = swChoice.get(options);
                  if( i + 1 < argc ) {
                     String choice = args[i+1];
                     // The next argument is consumed and counted only if it names a valid choice.
                     // Otherwise it stays in place for the next pass and the switch has no effect.
                     if( c.select(choice) ) {
                        i++;
                        hasUsefulArgs = true;
                     }
                  }
                  // Unknown switches fall out of the default branch silently. They are neither
                  // logged nor counted as useful.
                  continue;
               }
            }
      }
      // If *something* was given then we can run without user confirmation
      if (hasUsefulArgs)
         doLaunch = true;
      return hasUsefulArgs;
   }

   /**
    * Save settings to file
    * @return true if saved successfully
    */
   public boolean saveToFile() {
      // Each setting must use the same prefix here as in readFromFile, or a saved value will not
      // be found when read back.
      machine.saveTo(configFile, "general.");
      AY.saveTo(configFile, "sound.");
      Covox.saveTo(configFile, "sound.");
      filterSound.saveTo(configFile, "sound.");
      noSound.saveTo(configFile, "sound.");
      fakeTape.saveTo(configFile, "sound.");
      diskA.saveTo(configFile, "diskA.");
      diskB.saveTo(configFile, "diskB.");
      diskIDE0.saveTo(configFile, "diskIDE0.");
      readTape.saveTo(configFile, "readTape.");
      writeTape.saveTo(configFile, "writeTape.");
      fullScreen.saveTo(configFile, "screen.");
      windowSize.saveTo(configFile, "screen.");
      interpolation.saveTo(configFile, "screen.");
      monoColor.saveTo(configFile, "screen.");
      colorMode.saveTo(configFile, "screen.");
      mixFrames.saveTo(configFile,"screen.");
      debugger.saveTo(configFile,"general.");
      return configFile.writeToDisk();
   }

   /**
    * Read properties from file
    * @return true if read was successful
    */
   public boolean readFromFile() {
      // If the file cannot be read, every field keeps its constructor default.
      if (!configFile.readFromDisk())
         return false;
      machine.readFrom(configFile, "general.");
      AY.readFrom(configFile, "sound.");
      Covox.readFrom(configFile, "sound.");
      filterSound.readFrom(configFile, "sound.");
      noSound.readFrom(configFile, "sound.");
      fakeTape.readFrom(configFile, "sound.");
      diskA.readFrom(configFile, "diskA.");
      diskB.readFrom(configFile, "diskB.");
      diskIDE0.readFrom(configFile, "diskIDE0.");
      readTape.readFrom(configFile, "readTape.");
      writeTape.readFrom(configFile, "writeTape.");
      fullScreen.readFrom(configFile, "screen.");
      windowSize.readFrom(configFile, "screen.");
      interpolation.readFrom(configFile, "screen.");
      monoColor.readFrom(configFile, "screen.");
      colorMode.readFrom(configFile, "screen.");
      mixFrames.readFrom(configFile, "screen.");
      debugger.readFrom(configFile, "general.");
      return true;
   }

}
