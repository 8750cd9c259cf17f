package unnamed;

/**
 * Interpreter programs appended by GraphCanvas to the lines it generates. Lines are separated by
 * '\r' and each program ends with the '\f' end marker.
 */
public class ExpressionParser2 {

    /**
     * Root finder, run after "\tx0=<x1>\rx1=<x2>\rf(x)=<f>": bisection on [x0,x1]. A root is
     * printed on the "x:=" line; without a sign change that line is skipped and stays empty.
     */
    public String rootFinderProgram = "\ra=x0;b=x1\rfa=f(a);fb=f(b)\rif(fa*fb>0){goto none}\ri=0\rrepeat\rm=(a+b)/2;fm=f(m)\rif(fa*fm>0){a=m;fa=fm}else{b=m}\ri=i+1\runtil i>52\rx=(a+b)/2\rx:=\rnone:\r\f";

    /**
     * Linear system solver, run after "\tn=<n>" and the w[i,j]=0, a[i,j]=.. and b[i]=.. lines:
     * Gaussian elimination with partial pivoting, then back substitution into x[1]..x[n]. A zero
     * pivot prints "no:=no solution"; solveSystem reads the line before the last label.
     */
    public String linearSystemProgram = "\rk=1\relim:\rp=k;m=abs(a[k,k]);i=k\rpiv:\ri=i+1\rif(i>n){goto swp}\rif(abs(a[i,k])>m){p=i;m=abs(a[i,k])}\rgoto piv\rswp:\rif(m<0.000000001){goto sing}\rif(p=k){goto red}\rj=1\rsw:\rt=a[k,j];a[k,j]=a[p,j];a[p,j]=t\rj=j+1\rif(j<=n){goto sw}\rt=b[k];b[k]=b[p];b[p]=t\rred:\ri=k\rel:\ri=i+1\rif(i>n){goto nx}\rr=a[i,k]/a[k,k]\rj=k\req:\ra[i,j]=a[i,j]-r*a[k,j]\rj=j+1\rif(j<=n){goto eq}\rb[i]=b[i]-r*b[k]\rgoto el\rnx:\rk=k+1\rif(k<=n){goto elim}\ri=n\rbk:\rs=b[i];j=i\rsm:\rj=j+1\rif(j>n){goto dv}\rs=s-a[i,j]*x[j]\rgoto sm\rdv:\rx[i]=s/a[i,i]\ri=i-1\rif(i>0){goto bk}\rgoto end\rsing:\rno=<no solution>\rno:=\rend:\r\f";
}
