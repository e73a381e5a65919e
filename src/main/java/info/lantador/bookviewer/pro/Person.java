/*
 * Holds one author's catalogue values as final fields set once by the constructor, so a Person
 * never changes after it is built. The constructor takes all eleven values by position, and ten of
 * them are Strings, so swapped arguments still compile. A new column therefore has to be added to
 * the field list and to the parameter list in the same place.
 */
package info.lantador.bookviewer.pro;

/**
 * One author row of person_list; count is the number of works (0 where the query does not count).
 */
public class Person {
	public final String personid;
	public final String lastname;
	public final String firstname;
	public final String lastname_yomi;
	public final String firstname_yomi;
	public final String lastname_romaji;
	public final String firstname_romaji;
	public final String character;
	public final String birthday;
	public final String death_date;
	public final int count;

	public Person(String personid, String lastname, String firstname, String lastname_yomi, String firstname_yomi,
			String lastname_romaji, String firstname_romaji, String character, String birthday, String death_date, int count) {
		this.personid = personid;
		this.lastname = lastname;
		this.firstname = firstname;
		this.lastname_yomi = lastname_yomi;
		this.firstname_yomi = firstname_yomi;
		this.lastname_romaji = lastname_romaji;
		this.firstname_romaji = firstname_romaji;
		this.character = character;
		this.birthday = birthday;
		this.death_date = death_date;
		this.count = count;
	}
}
