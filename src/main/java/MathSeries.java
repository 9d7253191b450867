/**
 * <p>Des fonctions mathématiques</p>
 * <p>Description: approxime une fonction par une série infinie</p>
 */

public final class MathSeries {

  // e^x 
  public final double exp (double x) {
    double value = 1;  // first 1 of e^x
    // Sums terms 1 through 9 after the leading 1; for example exp(1) gives about 2.718282.
    for (int i=1;i<10;i++) {
      value = value+((power(x,i)/factorial(i)));
    }
    return value;
  }

  // ln x
  public final double ln (double x) {
    double value = 0;
    if ((x >= -1) && (x<= 1)) {
      for (int i=1;i<30;i++) {
	value = value+((power(x-1,i))*(power(-1,(i+1)))/i);
      }
    } else {
      for (int i = 1;i<30;i++) {
	value = value+(1/(i*power((x/(x-1)),i)));
      }
    }
    return value;
  }

  // Factorial of x
  private int factorial(int x) {
    if (x > 1) {
      return (x*factorial (x-1));
    } else {
      return 1;
    }
  }

  // x to the y power
  private  double power(double x,int y) {
    if (y > 0) {
      return (x*power (x,y-1));
    } else {
      return 1;
    }
  }

  public MathSeries() {
  }


}
