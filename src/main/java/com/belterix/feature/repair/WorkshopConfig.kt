/*
 * Supplies per-type display settings and vehicle lookup data for the repair workshop.
 * mobileWorkshopConfig returns one of two file-private MobileWorkshopConfig instances, AUTO or
 * MOTO, each built from a make list, a make-to-models map, labels and complaint presets.
 * workshopModelsForMake reads a config's modelSuggestions to turn a typed make into model
 * suggestions, and vehicleYearOptions builds a year list from the system clock. The data lists sit
 * above the two configs because top-level values in a file are initialized in textual order.
 */
package com.belterix.feature.repair

import java.time.Year

/**
 * The when is an expression over the enum, so it must cover every constant, and a new WorkshopType
 * value will not compile until it gets a branch here. Repeated calls for a type return the same
 * shared instance.
 */
fun mobileWorkshopConfig(type: WorkshopType): MobileWorkshopConfig =
    when (type) {
        WorkshopType.AUTO -> autoConfig
        WorkshopType.MOTO -> motoConfig
    }

/**
 * Matching ignores surrounding spaces and letter case but needs the whole name. For example, "
 * toyota " resolves to the Toyota list, while "toy" matches no key and falls through to the full
 * list.
 */
fun workshopModelsForMake(config: MobileWorkshopConfig, make: String): List<String> {
    val cleanMake = make.trim()
    // mapOf keeps insertion order, so if two keys ever differed only in case, the one declared
    // first would win.
    val exactMake = config.modelSuggestions.keys.firstOrNull { it.equals(cleanMake, ignoreCase = true) }
    // exactMake came from the key set, so this lookup always finds a list, and orEmpty only
    // satisfies the nullable map type.
    if (exactMake != null) return config.modelSuggestions[exactMake].orEmpty()
    // Unknown make: suggest every known model once
    return config.modelSuggestions.values.flatten().distinct()
}

/**
 * Year strings come out newest first and include one year past the current one.
 */
fun vehicleYearOptions(startYear: Int = 1990): List<String> {
    // Year.now() reads the system clock in the default time zone, so the list gains a year each
    // new year without a code change.
    val nextYear = Year.now().value + 1
    // If the clock reads year N, the default gives "N+1", "N", ... down to "1990". A startYear
    // above N+1 makes downTo an empty range, so the result is an empty list.
    return (nextYear downTo startYear).map { year -> year.toString() }
}

/**
 * These are the auto quick picks, and every name here is also a key in autoModels, so picking one
 * returns its own models. A make added here without a map entry would fall back to every model.
 */
private val autoMakes = listOf(
    "Toyota", "Honda", "Nissan", "Mitsubishi", "Suzuki", "Hyundai", "Kia", "Mazda",
    "Daihatsu", "Isuzu", "Tata", "Mahindra", "Ford", "Chevrolet", "BMW",
    "Mercedes-Benz", "Audi", "Volkswagen", "Land Rover", "Jeep", "Subaru",
    "Volvo", "Lexus", "Peugeot", "Renault", "MG", "BYD", "Chery", "Geely",
    "Proton", "Morris Garages", "Haval"
)

/**
 * MG and Morris Garages carry identical lists, so either spelling yields the same models.
 */
private val autoModels = mapOf(
    "Toyota" to listOf("Corolla", "Corolla Cross", "Premio", "Allion", "Axio", "Fielder", "Noah", "Voxy", "Esquire", "Aqua", "Prius", "C-HR", "Raize", "Rush", "Yaris", "Probox", "Succeed", "Hiace", "TownAce", "Hilux", "Fortuner", "RAV4", "Harrier", "Land Cruiser", "Prado"),
    "Honda" to listOf("City", "Civic", "Accord", "Fit", "Grace", "Insight", "Freed", "Shuttle", "Vezel", "HR-V", "CR-V", "BR-V", "BRIO", "Mobilio"),
    "Nissan" to listOf("Sunny", "Sylphy", "Almera", "Bluebird Sylphy", "X-Trail", "Qashqai", "Juke", "Note", "March", "Tiida", "AD Van", "NV200", "Patrol"),
    "Mitsubishi" to listOf("Lancer", "Galant", "Attrage", "Outlander", "Montero", "Pajero", "Pajero Sport", "L200", "Delica"),
    "Suzuki" to listOf("Alto", "Wagon R", "Celerio", "Baleno", "Swift", "Dzire", "Every", "Spacia", "Ertiga", "XL6", "Vitara Brezza", "Jimny", "Carry"),
    "Hyundai" to listOf("Accent", "Acenta", "Verna", "Elantra", "Sonata", "i10", "i20", "Creta", "Venue", "Tucson", "Santa Fe", "H-1", "Starex"),
    "Kia" to listOf("Picanto", "Rio", "Cerato", "K5", "Sportage", "Seltos", "Sonet", "Sorento", "Carnival"),
    "Mazda" to listOf("Demio", "Axela", "Mazda 2", "Mazda 3", "CX-3", "CX-5", "CX-8", "Premacy", "Bongo"),
    "Daihatsu" to listOf("Mira", "Move", "Cast", "Tanto", "Taft", "Hijet", "Terios", "Rocky", "Copen"),
    "Isuzu" to listOf("D-Max", "MU-X", "Elf", "NKR"),
    "Tata" to listOf("Indica", "Indigo", "Tiago", "Tigor", "Nano", "Xenon", "Sumo", "Ace"),
    "Mahindra" to listOf("Bolero", "Scorpio", "XUV300", "XUV500", "XUV700", "Thar", "KUV100", "Pickup"),
    "Ford" to listOf("Ranger", "Everest", "EcoSport", "Focus", "Fiesta", "Explorer"),
    "Chevrolet" to listOf("Beat", "Spark", "Cruze", "Optra", "Captiva"),
    "BMW" to listOf("3 Series", "5 Series", "7 Series", "X1", "X3", "X5"),
    "Mercedes-Benz" to listOf("C-Class", "E-Class", "S-Class", "GLA", "GLC", "GLE"),
    "Audi" to listOf("A3", "A4", "A6", "Q2", "Q3", "Q5", "Q7"),
    "Volkswagen" to listOf("Polo", "Vento", "Jetta", "Passat", "Tiguan"),
    "Land Rover" to listOf("Defender", "Discovery", "Discovery Sport", "Range Rover Evoque", "Range Rover Sport", "Range Rover Velar"),
    "Jeep" to listOf("Wrangler", "Compass", "Cherokee", "Grand Cherokee"),
    "Subaru" to listOf("Impreza", "Legacy", "Forester", "XV", "Outback"),
    "Volvo" to listOf("S60", "S90", "XC40", "XC60", "XC90"),
    "Lexus" to listOf("CT200h", "ES", "IS", "NX", "RX", "LX"),
    "Peugeot" to listOf("301", "308", "2008", "3008", "5008"),
    "Renault" to listOf("Kwid", "Duster", "Kiger", "Captur"),
    "MG" to listOf("MG3", "MG5", "MG HS", "MG ZS", "MG ZS EV", "MG4"),
    "Morris Garages" to listOf("MG3", "MG5", "MG HS", "MG ZS", "MG ZS EV", "MG4"),
    "BYD" to listOf("Dolphin", "Atto 3", "Seal", "e6"),
    "Chery" to listOf("Tiggo 2", "Tiggo 4 Pro", "Tiggo 7 Pro", "Arrizo 5"),
    "Geely" to listOf("Coolray", "Azkarra", "Emgrand", "Okavango"),
    "Proton" to listOf("Saga", "Persona", "X50", "X70"),
    "Haval" to listOf("Jolion", "H6")
)

/**
 * Honda and Suzuki also appear among the auto makes, but each config has its own map, so the same
 * make gives different models per workshop type. Every name here is a key in motoModels.
 */
private val motoMakes = listOf(
    "Honda", "Yamaha", "Suzuki", "TVS", "Bajaj", "Hero", "Runner", "Keeway",
    "Lifan", "Walton", "Roadmaster", "H Power", "PHP", "Haojue", "CFX",
    "Benelli", "Kawasaki", "Royal Enfield", "KTM", "Akij", "Green Tiger",
    "Exploit", "Bir", "Revoo"
)

/**
 * Each list is returned in the order written, and the unknown-make fallback joins them in key
 * order.
 */
private val motoModels = mapOf(
    "Honda" to listOf("CD 80", "Dream 110", "Livo 110", "Shine 100", "Shine 125", "SP 125", "SP 160", "CB Shine SP", "CB Hornet 160R", "Hornet 2.0", "XBlade 160", "CB Trigger 150", "CBR150R", "CBR150R Repsol", "XR 150L", "NX200", "Dio 110", "Activa 125"),
    "Yamaha" to listOf("Saluto 125", "Saluto SE 125", "FZ FI 150", "FZS Fi V2 150", "FZS Fi V3 150", "FZS Fi V4 150", "FZ-X 150", "Fazer Fi 150", "RayZR 125", "RayZR Street Rally 125", "Ray ZR 110", "Fascino 125", "MT-15 155", "R15 V3 155", "R15 V4 155", "R15M 155", "XSR 155"),
    "Suzuki" to listOf("Hayate 110", "Hayate EP 110", "GSX 125", "Gixxer Carb Disc 155", "Gixxer Fi Disc 155", "Gixxer Fi ABS 155", "Gixxer SF Carb Disc 155", "Gixxer SF Fi Disc 155", "Gixxer SF Fi ABS 155", "Gixxer 250", "Gixxer SF 250", "Intruder 150", "Bandit 150", "Access 125", "Burgman Street 125"),
    "TVS" to listOf("XL 100", "Metro 100", "Metro Plus 110", "Stryker 125", "Phoenix 125", "Max 125", "Raider 125", "Apache RTR 160 2V", "Apache RTR 160 4V", "Apache RTR 160 4V FI", "Apache RTR 165 RP", "Apache RTR 180", "NTORQ 125", "Jupiter 110"),
    "Bajaj" to listOf("CT 100", "Platina 100 ES", "Platina 110 H Gear", "Discover 110", "Discover 125", "Pulsar 125", "Pulsar 150", "Pulsar NS160", "Pulsar N160", "Pulsar 220F", "Avenger Street 160"),
    "Hero" to listOf("HF Deluxe 100", "HF Dawn 100", "Splendor Plus 100", "Passion Pro 110", "Passion XPro 110", "Glamour 125", "Ignitor 125", "Hunk 150", "Hunk 150R", "Thriller 160R", "Xpulse 200 4V"),
    "Runner" to listOf("AD 80S", "Bullet 100", "Turbo 125", "Knight Rider 125", "Knight Rider 150", "Turbo Rider 150", "Turbo Racer 150", "Royal Plus", "Cheeta", "Freedom Turbo 125", "Duranto", "F100 6A"),
    "Keeway" to listOf("RKS 100", "RKS 125", "RKS 150 CBS", "RKR 165", "K-Light 150", "K-Blade 125", "Cafe Racer 152"),
    "Lifan" to listOf("Glint 100", "Victor-R 125", "KP Mini 150", "KP 165", "KPR 165R", "KPT 150"),
    "Walton" to listOf("Fusion 110 EX", "Fusion 125 EX", "Stylex 100", "Speedo 150", "Xplore 140"),
    "Roadmaster" to listOf("Prime 100", "Rapido 150", "Velocity 150", "Predator 150", "Raptor 165"),
    "H Power" to listOf("Recover 125", "Zaara 100", "Zaara 110 Digital", "Robot Z 150", "Dark 150", "HTM-R1 165"),
    "PHP" to listOf("Merkaba 110", "PCL 100", "PCL 125"),
    "Haojue" to listOf("KA 100", "TR 150", "Cool 150", "Lindy 125"),
    "CFX" to listOf("150 G", "150-5A", "125-2", "110"),
    "Benelli" to listOf("TNT 150", "165S", "TNT 135"),
    "Kawasaki" to listOf("KLX 150BF", "Ninja 125", "Z125 Pro"),
    "Royal Enfield" to listOf("Bullet 350", "Classic 350", "Meteor 350", "Hunter 350"),
    "KTM" to listOf("Duke 200", "Duke 250", "RC 125", "RC 200"),
    "Akij" to listOf("Durdanto V6", "Romeo", "Samrat", "Ponkhiraj", "Bondhu"),
    "Green Tiger" to listOf("GT-Falcon PRO", "GT-Sprint PRO", "JR-Fenix", "GT-V2 MAX"),
    "Exploit" to listOf("E-Bike 1000W", "E-Scooter 1500W"),
    "Bir" to listOf("Scooter 1000W", "Scooter 1200W"),
    "Revoo" to listOf("A12", "C32", "E-Scooter")
)

/**
 * This must stay below autoMakes and autoModels, because top-level vals initialize in file order
 * and a config placed above them would capture null on the JVM.
 */
private val autoConfig = MobileWorkshopConfig(
    type = WorkshopType.AUTO,
    vehicleLabel = "Vehicle",
    registerLabel = "Register Vehicle",
    registrationLabel = "Plate Number",
    vinLabel = "VIN / Chassis",
    searchHint = "Search plate, phone, owner, or VIN",
    makePlaceholder = "Toyota, Honda, Nissan...",
    modelPlaceholder = "Axio, Premio, Corolla...",
    complaintPresets = listOf("Engine noise", "Brake issue", "AC not cooling", "Battery issue", "General checkup"),
    quickMakes = autoMakes,
    modelSuggestions = autoModels
)

/**
 * The same declaration-order rule applies here, with the motorcycle lists.
 */
private val motoConfig = MobileWorkshopConfig(
    type = WorkshopType.MOTO,
    vehicleLabel = "Bike",
    registerLabel = "Register Bike",
    registrationLabel = "Registration Number",
    vinLabel = "Chassis Number",
    searchHint = "Search registration, phone, owner, or chassis",
    makePlaceholder = "Honda, Yamaha, TVS...",
    modelPlaceholder = "CD 80, FZS, Apache...",
    complaintPresets = listOf("Chain noise", "Self problem", "Clutch issue", "Brake problem", "Engine tuning"),
    quickMakes = motoMakes,
    modelSuggestions = motoModels
)
