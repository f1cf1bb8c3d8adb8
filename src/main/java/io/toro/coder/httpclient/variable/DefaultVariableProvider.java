/*
 * Generates sample values for named variables such as dates, names, addresses, random numbers and
 * commerce data. When the component is activated, init fills a map of supplier lambdas keyed by
 * the lowercased variable name. It also builds an immutable map of descriptions keyed by the
 * original camelCase name. canProvide and getValue lowercase the requested name before the lookup,
 * so matching ignores case, while getVariables returns the descriptions in their original casing.
 * init must run before any lookup, because the supplier map stays empty until then.
 */
package io.toro.coder.httpclient.variable;

import com.github.javafaker.Faker;
import com.google.common.collect.ImmutableMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class DefaultVariableProvider implements VariableProvider {

	/**
	 * The Z appends a numeric zone offset such as +0000. The same pattern formats every date
	 * variable and is written into their descriptions.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Each name constant is used twice in init: lowercased as a supplier key and unchanged as a
	 * description key.
	 */
	private static final String V_CURRENT_DATE = "currentDate";
	private static final String V_FUTURE_DATE = "futureDate";
	private static final String V_PAST_DATE = "pastDate";
	private static final String V_TIMESTAMP = "timestamp";

	private static final String V_BIRTHDAY = "birthday";
	private static final String V_FIRST_NAME = "firstName";
	private static final String V_LAST_NAME = "lastName";
	private static final String V_FULL_NAME = "fullName";

	private static final String V_ADDRESS = "address";
	private static final String V_CITY = "city";
	private static final String V_COUNTRY = "country";
	private static final String V_STREET = "street";
	private static final String V_ZIPCODE = "zipCode";

	private static final String V_AGE = "age";
	private static final String V_PRICE = "price";
	private static final String V_PRODUCT_NAME = "productName";
	private static final String V_COMPANY_NAME = "companyName";
	private static final String V_RAND_INT = "randInt";
	private static final String V_RAND_LONG = "randLong";
	private static final String V_RAND_FLOAT = "randFloat";
	private static final String V_RAND_DOUBLE = "randDouble";
	private static final String V_RAND_BOOL = "randBool";
	private static final String V_INDUSTRY = "industry";
	private static final String V_PROFESSION = "profession";
	private static final String V_URL = "url";

	private static final String V_CREDIT_CARD_NUMBER = "creditCardNumber";
	private static final String V_CREDIT_CARD_EXPIRY = "creditCardExpiry";
	private static final String V_CREDIT_CARD_TYPE = "creditCardType";
	private static final String V_CURRENCY_TYPE = "currencyType";
	private static final String V_CURRENCY_NAME = "currencyName";
	private static final String V_JOB_TITLE = "jobTitle";

	private static final String V_PHONE_NUMBER = "phoneNumber";
	private static final String V_CELL_PHONE = "cellPhone";
	private static final String V_SSN = "ssn";

	private static final String V_WEATHER = "weather";
	private static final String V_CELCIUS = "celcius";
	private static final String V_LOREM = "lorem";
	private static final String V_APP_NAME = "appName";
	private static final String V_STOCK = "stock";
	private static final String V_TITLE = "title";

	private static final String V_UUID = "uuid";
	private static final String V_MARKUP = "markup";
	private static final String V_VERSION = "version";

	/**
	 * Filled once in init; canProvide and getValue only read it after that.
	 */
	private final Map<String, Supplier<String>> valueSuppliers = new HashMap<>();
	/**
	 * Assigned at the end of init, so getVariables returns null until activation has run.
	 */
	private Map<String, String> descriptions;

	@Activate
	public void init() {
		// These three objects are created once per activation and captured by the lambdas below,
		// so every supplier call reuses the same instances. Locale.US selects Faker's US data set
		// for names, addresses and phone numbers.
		Random random = new Random();
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Faker faker = new Faker(Locale.US);

		// Dates
		valueSuppliers.put(V_CURRENT_DATE.toLowerCase(), () -> formatter.format(new Date()));
		// 1095 days is 3 × 365, which matches the "3 years" in the description; Faker picks a
		// random date between now and that bound.
		valueSuppliers.put(V_FUTURE_DATE.toLowerCase(),
				() -> formatter.format(faker.date().future(1095, TimeUnit.DAYS)));
		valueSuppliers.put(V_PAST_DATE.toLowerCase(),
				() -> formatter.format(faker.date().past(1095, TimeUnit.DAYS)));
		// Milliseconds since the Unix epoch, rendered as a plain decimal string.
		valueSuppliers.put(V_TIMESTAMP.toLowerCase(), () -> Long.toString(new Date().getTime()));
		// Gives a date 1 to 150 years in the past, which is the same span the age variable uses.
		valueSuppliers.put(V_BIRTHDAY.toLowerCase(),
				() -> formatter.format(faker.date().birthday(1, 150)));

		// Names
		valueSuppliers.put(V_FIRST_NAME.toLowerCase(), () -> faker.name().firstName());
		valueSuppliers.put(V_LAST_NAME.toLowerCase(), () -> faker.name().lastName());
		valueSuppliers.put(V_FULL_NAME.toLowerCase(), () -> faker.name().fullName());

		// Addresses
		valueSuppliers.put(V_ADDRESS.toLowerCase(), () -> faker.address().fullAddress());
		valueSuppliers.put(V_CITY.toLowerCase(), () -> faker.address().city());
		valueSuppliers.put(V_COUNTRY.toLowerCase(), () -> faker.address().country());
		valueSuppliers.put(V_STREET.toLowerCase(), () -> faker.address().streetAddress());
		valueSuppliers.put(V_ZIPCODE.toLowerCase(), () -> faker.address().zipCode());

		// Random
		valueSuppliers.put(V_AGE.toLowerCase(), () -> Integer.toString(1 + random.nextInt(150)));
		// Age adds 1 to nextInt(150), which yields 0 to 149, giving a range of 1 to 150. These
		// suppliers instead span the full signed int and long ranges, so negative values can
		// appear.
		valueSuppliers.put(V_RAND_INT.toLowerCase(), () -> Integer.toString(random.nextInt()));
		valueSuppliers.put(V_RAND_LONG.toLowerCase(), () -> Long.toString(random.nextLong()));
		// Values fall in [0, 1). Float.toString and Double.toString switch to scientific notation
		// below 10^-3, so a draw of 0.00001 prints as 1.0E-5.
		valueSuppliers.put(V_RAND_FLOAT.toLowerCase(), () -> Float.toString(random.nextFloat()));
		valueSuppliers.put(V_RAND_DOUBLE.toLowerCase(), () -> Double.toString(random.nextDouble()));
		valueSuppliers.put(V_RAND_BOOL.toLowerCase(), () -> Boolean.toString(random.nextBoolean()));

		// Commerce
		valueSuppliers.put(V_PRICE.toLowerCase(), () -> faker.commerce().price());
		valueSuppliers.put(V_PRODUCT_NAME.toLowerCase(), () -> faker.commerce().productName());
		valueSuppliers.put(V_COMPANY_NAME.toLowerCase(), () -> faker.company().name());
		valueSuppliers.put(V_INDUSTRY.toLowerCase(), () -> faker.company().industry());
		valueSuppliers.put(V_PROFESSION.toLowerCase(), () -> faker.company().profession());
		valueSuppliers.put(V_URL.toLowerCase(), () -> faker.company().url());

		// Business
		valueSuppliers.put(V_CREDIT_CARD_NUMBER.toLowerCase(), () -> faker.business().creditCardNumber());
		valueSuppliers.put(V_CREDIT_CARD_EXPIRY.toLowerCase(), () -> faker.business().creditCardExpiry());
		valueSuppliers.put(V_CREDIT_CARD_TYPE.toLowerCase(), () -> faker.business().creditCardType());
		// currencyType maps to Faker's currency code rather than a separate type field.
		valueSuppliers.put(V_CURRENCY_TYPE.toLowerCase(), () -> faker.currency().code());
		valueSuppliers.put(V_CURRENCY_NAME.toLowerCase(), () -> faker.currency().name());
		valueSuppliers.put(V_JOB_TITLE.toLowerCase(), () -> faker.job().title());

		// Phone
		valueSuppliers.put(V_PHONE_NUMBER.toLowerCase(), () -> faker.phoneNumber().phoneNumber());
		valueSuppliers.put(V_CELL_PHONE.toLowerCase(), () -> faker.phoneNumber().cellPhone());
		// ssnValid returns a US-style social security number.
		valueSuppliers.put(V_SSN.toLowerCase(), () -> faker.idNumber().ssnValid());

		// Other
		valueSuppliers.put(V_WEATHER.toLowerCase(), () -> faker.weather().description());
		valueSuppliers.put(V_CELCIUS.toLowerCase(), () -> faker.weather().temperatureCelsius());
		valueSuppliers.put(V_LOREM.toLowerCase(), () -> faker.lorem().sentence());
		valueSuppliers.put(V_APP_NAME.toLowerCase(), () -> faker.app().name());
		valueSuppliers.put(V_STOCK.toLowerCase(), () -> faker.stock().nyseSymbol());
		valueSuppliers.put(V_TITLE.toLowerCase(), () -> faker.book().title());

		valueSuppliers.put(V_UUID.toLowerCase(), () -> UUID.randomUUID().toString());
		valueSuppliers.put(V_MARKUP.toLowerCase(), () -> {
			// nextInt(3) yields 0 to 2, so each of the three languages is equally likely.
			switch (random.nextInt(3)) {
			case 0:
				return "xml";
			case 1:
				return "json";
			case 2:
				return "yaml";
			default:
				return "";
			}
		});

		// Each part is a single digit from 0 to 9; for example, draws of 3, 0 and 7 give "3.0.7".
		valueSuppliers.put(V_VERSION.toLowerCase(),
				() -> String.format("%s.%s.%s", random.nextInt(10), random.nextInt(10), random.nextInt(10)));

		// Builds descriptions
		ImmutableMap.Builder<String, String> desc = ImmutableMap.builder();
		// These keys keep their camelCase, unlike the lowercased supplier keys. Guava's
		// ImmutableMap keeps insertion order, so getVariables lists the variables in this order,
		// and build() throws if a key is repeated.
		desc.put(V_CURRENT_DATE, "Current date with format " + DATE_FORMAT);
		desc.put(V_FUTURE_DATE, "Random date between now and 3 years in the future with format " + DATE_FORMAT);
		desc.put(V_PAST_DATE, "Random date between now and 3 years in the past with format " + DATE_FORMAT);
		desc.put(V_TIMESTAMP, "Timestamp of the current date");
		desc.put(V_BIRTHDAY, "Random birthday date between 1 and 150 years with format " + DATE_FORMAT);
		desc.put(V_FIRST_NAME, "Random first name");
		desc.put(V_LAST_NAME, "Random last name");
		desc.put(V_FULL_NAME, "Random full name");
		desc.put(V_ADDRESS, "Random address");
		desc.put(V_CITY, "Random city");
		desc.put(V_COUNTRY, "Random country");
		desc.put(V_STREET, "Random street");
		desc.put(V_ZIPCODE, "Random zipcode");
		desc.put(V_AGE, "Random age between 1 and 150 years old");
		desc.put(V_RAND_INT, "Random integer number");
		desc.put(V_RAND_LONG, "Random long number");
		desc.put(V_RAND_FLOAT, "Random float number between 0 and 1");
		desc.put(V_RAND_DOUBLE, "Random double number between 0 and 1");
		desc.put(V_RAND_BOOL, "Random boolean");
		desc.put(V_PRICE, "Random price");
		desc.put(V_PRODUCT_NAME, "Random product name");
		desc.put(V_COMPANY_NAME, "Random company name");
		desc.put(V_INDUSTRY, "Random industry");
		desc.put(V_PROFESSION, "Random profession");
		desc.put(V_URL, "Random URL, not necessarily existing");
		desc.put(V_CREDIT_CARD_NUMBER, "Random credit card number");
		desc.put(V_CREDIT_CARD_EXPIRY, "Random credit card expiry date");
		desc.put(V_CREDIT_CARD_TYPE, "Random credit card type");
		desc.put(V_CURRENCY_TYPE, "Random currency type");
		desc.put(V_CURRENCY_NAME, "Random currency name");
		desc.put(V_JOB_TITLE, "Random job title");
		desc.put(V_PHONE_NUMBER, "Random phone number");
		desc.put(V_CELL_PHONE, "Random cellphone number");
		desc.put(V_SSN, "Random social security number");
		desc.put(V_WEATHER, "Random weather");
		desc.put(V_CELCIUS, "Random temperature in celcius");
		desc.put(V_LOREM, "Random lorem ipsum sentence");
		desc.put(V_APP_NAME, "Random application name");
		desc.put(V_STOCK, "Random stock symbol");
		desc.put(V_TITLE, "Random book like title");
		desc.put(V_UUID, "Random universial unique identifier");
		desc.put(V_MARKUP, "Random markup language, xml, json or yaml");
		desc.put(V_VERSION, "Random version with format major.minor.patch");
		this.descriptions = desc.build();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canProvide(VariableContext variableContext, String variableName) {
		// Lowercasing lets "FirstName", "firstname" and "FIRSTNAME" all match. The context
		// argument is not used, and a null name throws NullPointerException.
		return valueSuppliers.containsKey(variableName.toLowerCase());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getValue(VariableContext variableContext, String variableName) {
		// Unknown names return null instead of throwing.
		variableName = variableName.toLowerCase();
		if (!valueSuppliers.containsKey(variableName))
			return null;

		// The supplier runs on every call, so asking twice for the same name usually gives two
		// different values.
		return valueSuppliers.get(variableName).get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getVariables() {
		// Returns the immutable map as it is, so callers cannot modify it.
		return descriptions;
	}
}
