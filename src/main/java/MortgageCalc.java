/*
 * Computes a mortgage payment on MIDP forms. The main form takes the loan amount, annual rate,
 * term and payment frequency, and each change to it makes RecalcListener call recalculate, which
 * parses the fields and writes the periodic payment or an error text into the payment field.
 * Commands switch to a credits form and back, open a web page through the platform, or end the
 * MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MortgageCalc extends MIDlet implements CommandListener {

    private Display display;

    // GUI components
    private Command aboutCommand;
    private Command browseCommand;
    private Command okCommand;
    private Command browseNoticeCommand;
    private Command exitCommand;
    /**
     * Filled in startApp, and recalculate reads the selection by index, so index 1 must stay
     * Bi-Weekly and index 2 Weekly.
     */
    private ChoiceGroup frequencyChoice =
	new ChoiceGroup("Payment frequency", Choice.EXCLUSIVE);
    private MathSeries math;

    /**
     * The input fields accept any text, so recalculate has to catch parse failures and report
     * them.
     */
    private TextField amountField =
	new TextField("Loan amount ($/€/£)", "250000", 32, TextField.ANY);
    private TextField rateField =
	new TextField("Annual interest rate (%)", "5", 32, TextField.ANY);
    private TextField termField =
	new TextField("Term in years", "25", 32, TextField.ANY);
    /**
     * Output only: recalculate clears it, then writes either the payment or an error message.
     */
    private TextField paymentField =
	new TextField("Periodical payment ($/€/£)", "", 40, TextField.ANY);


    // Forms
    private Form mainForm;
    private Form aboutForm;

    // Flag that indicates whether variables have been initialized
    private boolean initialized = false;

    public MortgageCalc() {
    }

    protected void startApp() {
	// startApp runs again when a paused MIDlet resumes, and this guard stops the choices from
	// being appended twice and the forms from being rebuilt.
	if (!initialized) {
	    display = Display.getDisplay(this);

	    RecalcListener recalchange = new RecalcListener(this);

	    math = new MathSeries();
    
	    // the commands
	    browseCommand = new Command( "Browse to online mortgage calc...", Command.EXIT, 1 );
	    aboutCommand = new Command( "About...", Command.SCREEN, 1 );
	    exitCommand = new Command( "Exit", Command.SCREEN, 2 ); // Lower priority
	    browseNoticeCommand = new Command( "Browse to online mortgage calc...", Command.SCREEN, 1 );
	    okCommand = new Command( "OK", Command.EXIT, 1 );

	    // and now the payment frequency choices
	    frequencyChoice.append("Monthly", null);
	    frequencyChoice.append("Bi-Weekly", null);
	    frequencyChoice.append("Weekly", null);
	
	    // the main form
	    mainForm = new Form( "MortgageCalc 1.0" );
	    mainForm.addCommand( browseCommand );
	    mainForm.addCommand( aboutCommand );
	    mainForm.addCommand( exitCommand );
	    mainForm.setCommandListener( this );
	    mainForm.append(amountField);
	    mainForm.append(rateField);
	    mainForm.append(termField);
	    mainForm.append(frequencyChoice);
	    mainForm.append(paymentField);
	    mainForm.append("Visit us at http://loanfigures.example");
	    // Any item change on this form triggers a recalculation; the about form has no such
	    // listener.
	    mainForm.setItemStateListener(recalchange);

	    display.setCurrent( mainForm );
	
	    // About-Form
	    aboutForm = new Form( "MortgageCalc 1.0" );
	    aboutForm.append( "MortgageCalc by LoanFigures.example\n");
	    aboutForm.append( "(c) 2010\n" );
	    aboutForm.addCommand( browseNoticeCommand );
	    aboutForm.addCommand( okCommand );
	    aboutForm.setCommandListener( this );
	
	    // Initialization OK
	    initialized = true;
	}
    } // startApp()

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction( Command c, Displayable s ) {
	if ( c == aboutCommand ) {     
	    // switch to the Credits info-FORM
	    display.setCurrent( aboutForm );
	} else if ( (c == browseCommand) || (c == browseNoticeCommand) ) {
	    try {
		// Asks the device to open the page; an IOException is only printed to the console.
		platformRequest("http://www.loanfigures.example?j2me=1");
	    }
	    catch (IOException e) {
		System.out.println( e.toString() );
	    }
	} else if ( c == exitCommand ) {
	    // called by Exit-Command
      	    destroyApp( false );
      	    // destroyApp is empty, so ending rests on notifyDestroyed alone.
      	    notifyDestroyed();
	} else if ( c == okCommand ) {
	    // called by the OK-Command on the info-SCREEN
      	    // return to the main-form
	    display.setCurrent( mainForm );
	} 
     
    } //commandAction()

    /**
     * Uses the annuity formula amount*(r + r/((1+r)^n - 1)), where r is the rate per period and n
     * the number of periods; (1+r)^n is built as exp(n*ln(1+r)) from the MathSeries series.
     */
    static void recalculate(MortgageCalc calculator) {
	double amount;
	double rate;
	double years;
	double freq = 12;		// monthly

	boolean valid = true;
	// Cleared first so a stale result never sits beside new input; each failed parse writes its
	// own message, so a later failure overwrites an earlier one.
	calculator.paymentField.setString("");

	try {
	    amount = Double.parseDouble (calculator.amountField.getString());

	} catch (Exception e) {
	    System.out.println(new StringBuffer().append("Exception:")
			       .append(e.toString()).toString());
	    // The fallback only satisfies definite assignment, because with valid false no payment is
	    // computed.
	    amount = 250000;
	    valid = false;
	    calculator.paymentField.setString("Loan amount must be numeric");
	}
	
	try {
	    rate = Double.parseDouble(calculator.rateField.getString());
	} catch (Exception e) {
	    System.out.println(new StringBuffer().append("Exception:")
			       .append(e.toString()).toString());
	    rate = 5;
	    valid = false;
	    calculator.paymentField.setString("Annual interest rate must be numeric");
	}

	try {
	    years = Double.parseDouble(calculator.termField.getString());
	} catch (Exception e) {
	    System.out.println(new StringBuffer().append("Exception:")
			       .append(e.toString()).toString());
	    years = 25;
	    valid = false;
	    calculator.paymentField.setString("Number of years must be numeric");
	}
	
	try {
	    // Index 1 gives 26 periods a year and index 2 gives 52; any other selection keeps 12.
	    freq = 12;
	    if (calculator.frequencyChoice.isSelected(1)) {
		freq = 26;
	    } else if (calculator.frequencyChoice.isSelected(2)) {
		freq = 52;
	    }
	    
	    System.out.println(Double.toString(freq));
	} catch (Exception e) {
	    System.out.println(new StringBuffer().append("Exception:")
			       .append(e.toString()).toString());
	}


	double term = years*freq;
	// With the defaults, 5 / (12*100) ≈ 0.0041667 per month, and term = 25*12 = 300 periods.
	double periodicrate = (rate/(freq*100));

	double calc;

	if (valid) {
	    calc = 
		amount*(periodicrate+
			(periodicrate/
			 (calculator.math.exp(term*
					      calculator.math.ln(periodicrate+1))-1)));

	    String ostr = Double.toString(calc);
      
	    System.out.println(new StringBuffer().append("Calc=").append(ostr).toString());
	    // field is of type string
	    calculator.paymentField.setString(ostr);     
	}
    } //recalculate

}
