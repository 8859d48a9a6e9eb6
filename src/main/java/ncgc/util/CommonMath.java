/*
 * Static numeric helpers for 3-D geometry: squaring, bit counting, 3×3 matrix and vector products,
 * a symmetric eigen solver, and routines that measure distances, bond angles and dihedrals, or
 * place a fourth point in rows of a coordinate array p[i][0..2]. Checks go through assert2, whose
 * exception each caller catches and prints before going on with clamped or unchecked values, so a
 * failed check does not stop the computation. Point placement calls solution, which permutes its
 * system and hands it to solution_ab, which calls root_quad. disToGCM turns a distance matrix into
 * the symmetric metric matrix of the kind eigen decomposes.
 */
package ncgc.util;

/**
This class contains often used linear algebra routines.
*/ 
public class CommonMath {
    /**
     * BITD sets how many low bits no_of_bit1 examines and the length of BITMASK; bits 60 to 63 of
     * a long are not counted.
     */
    public static final int BITD=60;
    /**
     * The static block fills this so that BITMASK[i] equals 1L<<i, e.g. BITMASK[3] is 8.
     */
    public static final long BITMASK[] = new long[BITD];

    /**
     * Tolerance below which root_quad treats a leading coefficient or discriminant as zero, and
     * below which solution_ab's pivot determinant fails its check.
     */
    public static final double DELTA=1E-7;

    static {
	BITMASK[0]=1; 
	for (int i=1; i<BITD; i++) 
	    BITMASK[i]=BITMASK[i-1]<<1;
    }

    public static double sq(double x){
	return x*x;
    }
    
    public static float sq(float x){
	return x*x;
    }
    
    public static long sq(long x){
	return x*x;
    }

    public static int sq(int x){
	return x*x;
    }

    /**
     * Throws a checked Exception when the condition is false; every caller here catches it and
     * only prints the stack trace, so execution continues past a failed check.
     */
    private static void assert2(boolean bTemp) throws Exception{
	if (!bTemp)
	    throw new Exception("assert2 failed");
    }

    /**
    counts the number of nonzero bits among the lowest BITD bits of a long.
    */
    public static int no_of_bit1(long l){
	int no=0;
	for (int i=0; i<BITD; i++) {
	    // Each mask has a single bit at index 59 or below, so a nonzero AND is positive; for l=5
	    // the loop counts bits 0 and 2 and returns 2.
	    if ((CommonMath.BITMASK[i]&l)>0) {
		no++;
	    }
	}
	return no;
    }

    /**
    calculates the product of two matrixes. m1 &m2 must 
    be both 3*3 matrixes
    */
    public static void matrix_matrix(double m1[][], double m2[][], double m[][]) {
	// m must be a separate array from m1 and m2, because each m[i][j] is zeroed and accumulated
	// while row i of m1 and column j of m2 are still being read.
	int i,j,k;

	for (i=0; i<3; i++) {
	    for (j=0; j<3;j++) {
		m[i][j]=0;
		for (k=0; k<3; k++) {
		    m[i][j]+=m1[i][k]*m2[k][j];
		}
	    }
	}
    }

    /** calculates the vector product of v1&v2, store into v
     */
    public static void vector_cross(double[] v1, double[] v2, double v[]){
	// v must not alias v1 or v2, because v[0] and v[1] are overwritten before later lines read
	// index 0 and 1 of the inputs.
	v[0]=v1[1]*v2[2]-v1[2]*v2[1];
	v[1]=v1[2]*v2[0]-v1[0]*v2[2];
	v[2]=v1[0]*v2[1]-v1[1]*v2[0];
    }

    /** calculates the vector scalar product of v1&v2
     */
    public static double vector_scalar(int n,double[] v1, double[] v2){
	int i;
	double td=0.0;
	// Sums only the first n products; n of 0 returns 0.0.
	for (i=0; i<n; i++) td+=v1[i]*v2[i];
	return td;
    }

    /** calculates the product of a matrix & vector  result in v
     */
    public static void matrix_vector(double m[][], double v1[], double v[]){
	int i,j;

	// v must differ from v1, since zeroing v[i] would overwrite an input entry that is still
	// needed.
	for (i=0; i<3; i++) {
	    v[i]=0;
	    for (j=0; j<3;j++) {
		v[i]+=m[i][j]*v1[j];
	    }
	}
    }
    
    /**
    eigen_decomposition of a symmetric matrix of order n (at most 3).
    eigenvalues are returned in descending order, eigenvectors as columns of vec.
    */
    public static void eigen(int n, double g[][], 
		      double vec[][], double eig[]) {
	// The work arrays have three slots, so n above 3 fails with an index error; gamm holds the
	// tridiagonal diagonal, and beta and betasq hold its subdiagonal and their squares.
	int iposv[]=new int[3],ivpos[]=new int[3],iord[]=new int[3];
 	double a[][] = new double[3][3],w[]=new double[3];
	double beta[]=new double[3],betasq[]=new double[3],gamm[]=new double[3];
	double sum,shift;
	double a1,dif,r2,r12,r1,temp=0,d,b,s,sina,sina2,sigma;
	double cosa,cosap,gg,pp,ppbs,ppbr,u;
	int i,j,k,m,l,nr,lv,itemp,np;
	int npas,ntry;
	
	       
	// Copies g so the input stays unchanged; a later keeps each Householder vector in the lower
	// part of its column for step 3.
	for (i=0; i<n; i++) {
	    for (j=0; j<n; j++) a[i][j]=g[i][j];	
	}

	//  STEP 1 TRIDIAGONALIZATION OF A SYMMETRIC MATRIX.
	
	if (n==0) return;
	// For n of 1 neither branch runs; step 2 then skips its loop and returns eig[0]=g[0][0] with
	// vec set to the identity.
	gamm[0]=a[0][0];
	// A 2×2 matrix is already tridiagonal, so its single off-diagonal entry becomes beta[0]
	// directly.
	if (n==2) {
	    beta[0]=a[1][0];
	    betasq[0]=CommonMath.sq(beta[0]);
	    gamm[1]=a[1][1];
	} else if (n>2) {
	    for (nr=0; nr<(n-2); nr++) {
		// Householder step for column nr: s gathers the squares below the subdiagonal. When they
		// are all zero the column is already reduced, and the zeroed a[nr+1][nr] leaves a null
		// reflector that step 3 applies without effect.
		b=a[nr+1][nr];
	        s=0;
		for (i=nr; i<(n-2); i++) s+=CommonMath.sq(a[i+2][nr]);
	        a[nr+1][nr]=0;
	        if (s>0) {
        	    s+=CommonMath.sq(b);
        	    temp=Math.sqrt(s);
        	    // The sign branch makes w[nr]=sqrt(0.5+|b|/(2·norm)) at least sqrt(0.5), which
        	    // avoids cancellation. It gives the new subdiagonal the opposite sign of the old
        	    // b, with magnitude equal to the column norm.
        	    if (b>=0) {
		        d=0.5/temp;
		        w[nr]=Math.sqrt(0.5+b*d);
		        a[nr+1][nr]=w[nr];
		        d=d/a[nr+1][nr];
		        b=-temp;
	            } else {
		        d=-0.5/temp;
		        w[nr]=Math.sqrt(0.5+b*d);
		        a[nr+1][nr]=w[nr];
		        d=d/a[nr+1][nr];
		        b=temp;
        	    }
		    // Scales the remaining entries into the unit reflector w and stores it in column nr of
		    // a for the back-transformation.
		    for (i=nr; i<(n-2); i++) {
			w[i+1]=d*a[i+2][nr];
			a[i+2][nr]=w[i+1];
		    }
		    temp=0;
		    // beta is scratch here: it receives p=A·w, built from the lower triangle of the
		    // trailing block only, and temp accumulates w·p.
		    for (i=nr; i<(n-1); i++) {
			sum=0;
			for (j=nr; j<=i; j++)
						sum+=a[i+1][j+1]*w[j];
			if ((n-1)>(i+1))
			    for (j=i+1; j<(n-1); j++)
				sum+=a[j+1][i+1]*w[j];
			beta[i]=sum;
			temp+=sum*w[i];
		    }
		    // Subtracting (w·p)w and then applying the rank-two update A-=2(w·betaᵀ+beta·wᵀ) to
		    // the lower triangle yields H·A·H with H=I-2wwᵀ.
		    for (i=nr; i<(n-1); i++) beta[i]-=temp*w[i];
		    for (j=nr; j<(n-1); j++) {
			for (i=j; i<(n-1); i++) { 
			    a[i+1][j+1]-=2*(w[i]*beta[j]+w[j]*beta[i]);
			}
		    }
		}
		// beta[nr] is overwritten with the new subdiagonal only after its scratch use above.
		beta[nr]=b;
		betasq[nr]=CommonMath.sq(b);
		gamm[nr+1]=a[nr+1][nr+1];
	    } // end nr loop
	    // The last subdiagonal and diagonal entries need no reflection and are read from the
	    // updated a.
	    b=a[n-1][n-2];
	    beta[n-2]=b;
	    betasq[n-2]=CommonMath.sq(beta[n-2]);
	    gamm[n-1]=a[n-1][n-1];
	}
	//  STEP 2 - DIAGONALIZATION OF THE TRIDIAGONAL MATRIX
	
	betasq[n-1]=0;
	// vec starts as the identity and accumulates the rotations, so its columns become the
	// eigenvectors of the tridiagonal matrix.
	for (i=0; i<n; i++) {
	    for (j=0; j<n; j++) vec[i][j]=0;
	    vec[i][i]=1;
	}
	beta[n-1]=0;
	betasq[n-1]=0;
	// sigma sums every shift applied so far and gamm holds diagonal values relative to it, which
	// is why each accepted eigenvalue is gamm[m]+sigma.
	sigma=0;
	npas=1;ntry=0;
	m=n-1;
	// m is the bottom row of the active block; it moves up once betasq[m-1] drops to 1e-10 or
	// below, which fixes eig[m].
	while (m>0) {
	    if (betasq[m-1]<=1e-10) {
		eig[m]=gamm[m]+sigma;
		beta[m-1]=0;
		betasq[m-1]=0;
	        ntry=0;
	    } else {
		// The shift is the eigenvalue of the trailing 2×2 block that lies closer to gamm[m]: with
		// gamm[m-1]=2, gamm[m]=0 and betasq=1, r1=1+√2 and r2=1-√2, and r2 is chosen.
		a1=gamm[m];
	        r2=a1/2.;
	        r1=gamm[m-1]/2.;
	        r12=r1+r2;
	        dif=r1-r2;
	        temp=Math.sqrt(dif*dif+betasq[m-1]);
	        r1=r12+temp;
	        r2=r12-temp;
	        dif=Math.abs(a1-r1)-Math.abs(a1-r2);
	        if (dif<0) {
		    shift=r1;
	        } else {
		    shift=r2;
	        }
	        sigma=sigma+shift;
	        cosa=1;
		gg=gamm[0]-shift;
		pp=gg;
		ppbs=CommonMath.sq(pp)+betasq[0];
		ppbr=Math.sqrt(ppbs);
		// Each j applies a plane rotation between rows j and j+1 of the shifted block, with sina
		// and cosa built from the running pivot pp and beta[j], and rotates columns j and j+1 of
		// vec the same way.
		for (j=0; j<m; j++) {
		    cosap=cosa;
		    // A zero pivot together with a zero off-diagonal means no rotation, so the identity is
		    // used and vec is left alone.
		    if (ppbs==0) {
			sina2=0;
			sina=0;
			cosa=1;
		    } else {
			sina=beta[j]/ppbr;
			sina2=betasq[j]/ppbs;
			cosa=pp/ppbr;
			itemp=j+npas+1;
			// The rows of vec that are touched are capped at min(j+npas+1, n), a limit that grows
			// with the sweep count npas.
			if (itemp>=n) {
			    itemp=n;
			}
			for (i=0; i<itemp; i++) {
			    temp=cosa*vec[i][j]+sina*vec[i][j+1];
			    vec[i][j+1]=-sina*vec[i][j]+cosa*vec[i][j+1];
			    vec[i][j]=temp;
			}
		    }
		
	    	    temp=gamm[j+1]-shift;
	    	    u=sina2*(gg+temp);
	    	    gamm[j]=gg+u;
	    	    gg=temp-u;
	    	    pp=temp*cosa-sina*cosap*beta[j];
	    	    // At the last row of the block the new subdiagonal comes from pp alone; elsewhere
	    	    // it also includes the next off-diagonal betasq[j+1].
	    	    if (j==m-1) {
			beta[j]=sina*pp;
			betasq[j]=sina2*CommonMath.sq(pp);
		    } else {
			ppbs=CommonMath.sq(pp)+betasq[j+1];
			ppbr=Math.sqrt(ppbs);
			beta[j]=sina*ppbr;
			betasq[j]=sina2*ppbs;
		    }
		}
		gamm[m]=gg;
		npas++;
		// The m++ here cancels the m-- below, so the same block is swept again. After 100 extra
		// sweeps the current diagonal is accepted as eig[m] even if betasq[m-1] is still above
		// 1e-10.
		if (betasq[m-1]>1e-10 && ntry<100) {
		    // not converged yet: repeat the sweep for the same m
		    m++;
		    ntry++;
		} else {
		    eig[m]=gamm[m]+sigma;
		    beta[m-1]=0;
		    betasq[m-1]=0;
		    ntry=0;
		}
	    }
	    m--;
	}
	// When m reaches 0, the top entry is the last eigenvalue.
	eig[0]=gamm[0]+sigma;
	// sort order
	for (j=0; j<n; j++) {
    	    iposv[j]=j;
    	    ivpos[j]=j;
    	    iord[j]=j;
	}
	// Bubble sort into descending order, with iord[j] recording which unsorted eigenvalue now sits
	// at position j.
	for (m=n-1; m>0; m--) {
    	    for (j=0; j<m; j++) {
		if (eig[j]<eig[j+1]) {
		    temp=eig[j];
	    	    eig[j]=eig[j+1];
	    	    eig[j+1]=temp;
	    	    itemp=iord[j];
	    	    iord[j]=iord[j+1];
	    	    iord[j+1]=itemp;
	    	}
	    }
        }
	// Moves the eigenvector columns to match the sort: iposv maps an unsorted index to its current
	// column and ivpos maps a column to the index it holds. Each swap keeps both maps consistent,
	// and the last column falls into place once the others are set.
	if (n>1) {
	    for (l=0; l<(n-1); l++) {
	    	itemp=iord[l];
		np=iposv[itemp];
	    	if (np!=l) {
		    lv=ivpos[l];
	        	ivpos[np]=lv;
	        	iposv[lv]=np;
	        	for (i=0; i<n; i++) {
		 	    temp=vec[i][l];
		    	    vec[i][l]=vec[i][np];
		    	    vec[i][np]=temp;
		    	}
		    }
		}
        }
    
//   	STEP 3 CALCULATION THE EIGEN VECTORS OF ORIGINAL
//          MATRIX A
	for (j=0; j<n; j++) { 
	    // Applies the stored reflectors in reverse, v-=2(w·v)w with w taken from a[i][k-1], which
	    // maps each tridiagonal eigenvector back to the original matrix; for n=3 only the
	    // reflector from column 0 is applied.
	    for (k=(n-2); k>0; k--) { 
    	        sum=0;
	        for (i=k; i<=(n-1); i++) { 
		    sum+=vec[i][j]*a[i][k-1];
		}
	        // Doubling the dot product supplies the factor 2 of the reflection.
	        sum+=sum;
	        for (i=k; i<=(n-1); i++) { 
		    vec[i][j]-=sum*a[i][k-1];
		}
	    }
	}
    }

    /**
    quadratic root solution.
    */
    public static void root_quad(double a, double b, double c, double X[]) {
	double d0,d1,d2,td;

	// Solves a·x²+b·x+c=0; with a=1, b=-3 and c=2 the discriminant is 1, d0=0.5, d1=1.5 and
	// d2=0.5, giving X={2,1}.
	if (Math.abs(a)>DELTA) {
	    td=b*b-4*a*c;
	    if (Math.abs(td)>DELTA) {
		try
		{
		    assert2(td>=0);
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
	    }
	    d0=0.5/a;
	    d1=-d0*b;
	    td=(b*b-4*a*c);
	    if (Math.abs(td)>DELTA) {
		try
		{
		    assert2(td>=0);
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
	    }
	    // The absolute value keeps sqrt defined when the discriminant is slightly negative, so
	    // such input yields two nearly equal real roots; for negative a, d2 is negative and X[0]
	    // is the smaller root.
	    d2=d0*Math.sqrt(Math.abs(td));
	    X[0]=d1+d2;
	    X[1]=d1-d2;
        } else {
	    // A near-zero a falls back to the linear root -c/b in both slots; a b of zero gives an
	    // infinite or NaN result under IEEE division.
	    X[1]=X[0]=-c/b;  
	}
    }

    /**
     * Finds x, y, z with a1x+b1y+c1z=d1, a2x+b2y+c2z=d2 and x²+y²+z²=d0. It keeps the root whose
     * dot product with (a3,b3,c3) is positive, and otherwise the other root.
     */
    public static void solution_ab(double a1, double b1, double c1, double d1, 
				   double a2, double b2, double c2, double d2,
				   double a3,double b3, double c3, double X[], double d0) {
	double t1,t2,t3,t4,a,b,c,d,x1,y1,z1,x2,y2,z2,td;
	double[] Y=new double[2];
    
	try
	{
	    assert2(Math.abs(a1*b2-a2*b1)>DELTA);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	// Cramer's rule on the x,y minor gives x=t1+t2·z and y=t3+t4·z; substituting these into the
	// sphere equation yields the quadratic in z with coefficients a, b and c.
	d=1./(a1*b2-a2*b1);
	t1=d*(b2*d1-b1*d2);
	t2=d*(b1*c2-b2*c1);
	t3=d*(a1*d2-a2*d1);
	t4=d*(a2*c1-a1*c2);
	a=1.+t2*t2+t4*t4;
	b=2*t1*t2+2*t3*t4;
	c=t1*t1+t3*t3-d0;
	CommonMath.root_quad(a,b,c,Y);
	z1=Y[0];z2=Y[1];
	x1=t1+t2*z1;
	x2=t1+t2*z2;
	y1=t3+t4*z1;
	y2=t3+t4*z2;
	td=x1*a3+y1*b3+z1*c3;
	// A dot product of exactly zero selects the second root.
	if (td>0) {
	    X[0]=x1;X[1]=y1;X[2]=z1;
	} else {
	    X[0]=x2;X[1]=y2;X[2]=z2;
	}
    }

    public static void solution(double a1, double b1, double c1, double d1, 
		double a2, double b2, double c2, double d2,
		double a3,double b3, double c3, double X[], double d0) {
	double[] Y=new double[3];
	double ds1,ds2,ds3;

	// Each ds is the magnitude of one 2×2 minor of the two planes; the largest serves as the pivot
	// for solution_ab's elimination.
	ds1=Math.abs(a1*b2-a2*b1);
	ds2=Math.abs(b1*c2-b2*c1);
	ds3=Math.abs(a1*c2-a2*c1);
	if ((ds1>ds2) && (ds1>ds3)) {
	    CommonMath.solution_ab(a1,b1,c1,d1,a2,b2,c2,d2,a3,b3,c3,Y,d0);	
	    X[0]=Y[0];X[1]=Y[1];X[2]=Y[2];
	    return;
	} else if ((ds2> ds1) && (ds2> ds3)) {
	    // The variables are passed in the order y, z, x, so Y comes back as (y,z,x) and is
	    // reordered here.
	    CommonMath.solution_ab(b1,c1,a1,d1,b2,c2,a2,d2,b3,c3,a3,Y,d0);	
	    X[0]=Y[2];X[1]=Y[0];X[2]=Y[1];
	    return;
	} else if ((ds3> ds2) && (ds3> ds1)) {
	    // Here the order is x, z, y, so Y[1] and Y[2] swap on the way out.
	    CommonMath.solution_ab(a1,c1,b1,d1,a2,c2,b2,d2,a3,c3,b3,Y, d0);
	    X[0]=Y[0];X[1]=Y[2];X[2]=Y[1];
	} // improve stable
    }


    public static double dist(double x1,double y1,double z1,double x2,double y2,
							    double z2) {
	double td;
    
	td=CommonMath.sq(x1-x2)+CommonMath.sq(y1-y2)+CommonMath.sq(z1-z2);
	return  Math.sqrt(td);
    }

    /**
     * Unlike dist, this is an instance method and needs a CommonMath object; it returns the
     * squared distance without the square root.
     */
    double sqdist(double x1,double y1,double z1,double x2,double y2,
			    double z2) {
	double td;

	td=CommonMath.sq(x1-x2)+CommonMath.sq(y1-y2)+CommonMath.sq(z1-z2);
	return  td;
    }

    /** calculates the angle KLM.
	requires |vec(LK)| |vec(LM)| > 0
    */
    public static double p123_theta(double p[][], int k,int l,int m){
	int  i;
	double a1,a2,a12,td,v1[],v2[],v3[];

	v1=new double[3];v2=new double[3];v3=new double[3];

	for (i=0; i<3; i++) v1[i]=p[k][i]-p[l][i];
	for (i=0; i<3; i++) v2[i]=p[m][i]-p[l][i];

    	a1=v1[0]*v1[0]+v1[1]*v1[1]+v1[2]*v1[2];
    	a2=v2[0]*v2[0]+v2[1]*v2[1]+v2[2]*v2[2];
    	a12=v1[0]*v2[0]+v1[1]*v2[1]+v1[2]*v2[2];
	// Cosine of the angle at L; for K=(1,0,0), L at the origin and M=(0,1,0) it is 0, giving π/2.
	// The clamp below keeps acos defined against rounding, so the result lies in [0,π].
	td=a12/(Math.sqrt(a1*a2));

	try
	{
	    assert2(Math.abs(td)<1.0000001);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}

	if (td>1) td=1;
	if (td<-1) td=-1;

    	return Math.acos(td);
    }

    /** calculates the distance between point k of p1 and point l of p2
    */
    public static double p12_dist(double p1[][], double p2[][], int k, int l)
    {
	return  Math.sqrt(p12_sqdist(p1, p2, k, l));
    }

    public static double p12_sqdist(double p1[][], double p2[][], int k, int l)
    {
	double temp;

	temp=(p1[k][0]-p2[l][0])*(p1[k][0]-p2[l][0]);
	temp+=(p1[k][1]-p2[l][1])*(p1[k][1]-p2[l][1]);
	temp+=(p1[k][2]-p2[l][2])*(p1[k][2]-p2[l][2]);
	return  temp;
    }

    /** calculates the dihedral angle KLMN
     */
 
    public static double p1234_dih(double p[][], int k, int l, int m, int n){
	int    i;
	double t4,t45,t5,ta,tb,td;
	double v1[]=new double[3],v2[]=new double[3],v3[]=new double[3];
	double v4[]=new double[3],v5[]=new double[3];

    
	for (i=0; i<3; i++) 
	v1[i]=p[k][i]-p[l][i];
	for (i=0; i<3; i++) 
	v2[i]=p[l][i]-p[m][i];
	for (i=0; i<3; i++) 
	v3[i]=p[n][i]-p[m][i];
    
	// v4 is normal to plane K-L-M and v5 to plane L-M-N, both built from the shared axis v2=L-M;
	// the dihedral magnitude is the angle between these normals.
	vector_cross(v1,v2,v4);
	t4=v4[0]*v4[0]+v4[1]*v4[1]+v4[2]*v4[2];
	vector_cross(v3,v2,v5);
	t5=v5[0]*v5[0]+v5[1]*v5[1]+v5[2]*v5[2];
	td=v4[0]*v3[0]+v4[1]*v3[1]+v4[2]*v3[2];
	t45=v4[0]*v5[0]+v4[1]*v5[1]+v4[2]*v5[2];
	tb=t45/(Math.sqrt(t4*t5));
	try
	{
	    assert2(Math.abs(tb)<1.0000001);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}

	if (tb>1) tb=1;
	if (tb<-1) tb=-1;
	ta=Math.acos(tb);
	// The sign follows v4·(N-M) and is positive when N lies on the side of plane KLM that v4
	// points to; zero takes the negative branch, so results span [-π,π].
	if (td>0) {
	    return ta;
	} else {
	    return -ta;
	}
    } 


    /** calculates the coordinates of point n from the points k, l, m,
	the distance M-N, cosine and sine of the angle L-M-N
	and the dihedral angle chi.
    */
    public static void p123_p4(double p[][], int k,int l,int m,int n,
				double dist, double tcos, double tsin,
               			double chi){
	double X[]=new double[3],sqdist,tchi;
	double V1[]=new double[3],V2[]=new double[3],V3[]=new double[3];
	double d0,d1,d2,a2,a3,b2,b3,c2,c3;
	double t2,t3;
	int i;

    	// A single 2π adjustment brings chi into [-π,π] only for inputs between -3π and 3π.
    	tchi=chi;
   	if (tchi>Math.PI) tchi=tchi-2*Math.PI;
	if (tchi<-Math.PI) tchi=tchi+2*Math.PI;

	for (i=0; i<3; i++) V1[i]=p[k][i]-p[l][i];
	for (i=0; i<3; i++) V2[i]=p[l][i]-p[m][i];
	vector_cross(V1,V2,V3);
	t3=Math.sqrt(V3[0]*V3[0]+V3[1]*V3[1]+V3[2]*V3[2]);
	sqdist=dist*dist;
	t2=Math.sqrt(V2[0]*V2[0]+V2[1]*V2[1]+V2[2]*V2[2]);
	// The three constraints on X=N-M are |X|²=dist², X·(L-M)=dist·|LM|·tcos and
	// X·((L-M)×V3)=|V3|·|LM|·dist·tsin·cos(chi), where V3 is the normal of plane KLM.
	d0=sqdist;
	d1=dist*t2*tcos;
	a2=V3[2]*V2[1]-V3[1]*V2[2];
	b2=V3[0]*V2[2]-V3[2]*V2[0];
	c2=V3[1]*V2[0]-V3[0]*V2[1];
        d2=t3*dist*t2*tsin*Math.cos(tchi);

	// The sign of chi picks the root on the matching side of plane KLM, passed in as the direction
	// ±V3.
	if (tchi>0) {
	    a3=V3[0];
	    b3=V3[1];
	    c3=V3[2];
        } else {
            a3=-V3[0];
	    b3=-V3[1];
	    c3=-V3[2];
        }
    
        solution(V2[0],V2[1],V2[2],d1,a2,b2,c2,d2,a3,b3,c3,X,d0);
        p[n][0]=p[m][0]+X[0];
        p[n][1]=p[m][1]+X[1];
        p[n][2]=p[m][2]+X[2];
    }

	/**
	converts cartesian coordinates x,y,z into spherical angles.
	@param PhiTheta receives phi in PhiTheta[0] and theta in PhiTheta[1]
	*/
    public static void ctco_spco(double x, double y, double z, double PhiTheta[])
    {
	double t,xy,PI=Math.PI,td;

	xy=x*x+y*y;  
	td=z/Math.sqrt(xy+z*z);
	try
	{
	    assert2(Math.abs(td)<1.0000001);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	if (td>1) td=1;
	if (td<-1) td=-1;
	// Theta is the elevation asin(z/r), which lies in [-π/2,π/2].
	PhiTheta[1]=Math.asin(td);
	// Points within about 3e-4 of the z axis (x²+y² below 1e-7) get phi 0.
	if (xy<1e-7) { PhiTheta[0]=0;return;}
	td=y/Math.sqrt(xy);
	try
	{
	    assert2(Math.abs(td)<1.0000001);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	if (td>1) td=1;
	if (td<-1) td=-1;
	t=Math.asin(y/Math.sqrt(xy));
	// Maps phi into [0,2π): (0,-1,0) gives t=-π/2 and phi 3π/2, and (-1,0,0) gives t=0 and phi π.
	if (x>=0){
	    if (t>=0) PhiTheta[0]=t;
	    else PhiTheta[0]=2*PI+t;
	} else {
	    PhiTheta[0]=PI-t;
	}
    }

    /** converts a distance matrix d into the metric matrix g,
	using the center of mass as origin
    */
    public static void disToGCM(int n,double d[][],double g[][])
    {
	int i, j;
	double dcm[],dsqtot,sumfrmi,nr;
	
	dcm=new double[n];
	// dcm[i] is the squared distance of point i from the centroid, (1/n)Σj d[i][j]² minus
	// (1/n²)Σj<k d[j][k]². The total reads only the upper triangle while the row sums read full
	// rows, so d is taken as symmetric with a zero diagonal.
	nr=1.0/n;
	dsqtot=0.0;
	for (i=0; i<n-1; i++)
	{
	    for (j=i+1; j<n; j++)
		dsqtot+=d[i][j]*d[i][j];
	}
	dsqtot=dsqtot*nr*nr;
	for (i=0; i<n; i++)
	{
	    sumfrmi=0.0;
	    for (j=0; j<n; j++)
	    {
		sumfrmi+=d[i][j]*d[i][j];
	    }
	    dcm[i]=sumfrmi*nr-dsqtot;
	    // A negative value, which real Euclidean points cannot produce, is printed and replaced by
	    // 1.0 so the later steps continue.
	    if (dcm[i]<0)
	    { 
		System.out.println(i+":"+dcm[i]);
		dcm[i]=1.0;
	    }
	}
    	for(i=0; i<n; i++)
	    for(j=0; j<n; j++)
	    {
		// Law of cosines about the centroid: for two points 2 apart, dcm is 1 for both and g is
		// [[1,-1],[-1,1]], matching coordinates of ±1.
		g[i][j]=0.5*(dcm[i]+dcm[j]-d[i][j]*d[i][j]);
	    }
    }
}
