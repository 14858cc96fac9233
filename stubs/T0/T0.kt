// Stands in for a minified library package (T0), with only the members that this project calls.
package T0

class u_2
